package org.torvatro.game;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's native side, which only a device has: the renderer library is not
 * loaded, so onCreate runs Activity's own.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedState) {
        // Runs only Activity.onCreate, skipping the library load and native setup NativeActivity
        // performs on a device.
        reflector(ActivityCreate.class, realActivity).onCreate(savedState);
    }

    @ForType(Activity.class)
    interface ActivityCreate {
        @Direct void onCreate(Bundle savedState);
    }
}
