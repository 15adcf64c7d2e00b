package org.torvatro.game;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the compositor's surface, which only a device has: the holder keeps the buffer size
 * that setFixedSize asks for as its surface frame.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView {
    private final FrameHolder holder = new FrameHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static class FrameHolder extends FakeSurfaceHolder {
        private final Rect frame = new Rect();

        /**
         * The frame becomes the fixed size at once, with no layout or compositor step, unlike a
         * real SurfaceView's holder.
         */
        @Override public void setFixedSize(int width, int height) { frame.set(0, 0, width, height); }
        @Override public Rect getSurfaceFrame() { return frame; }
    }
}
