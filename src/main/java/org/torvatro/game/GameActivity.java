/*
 * Runs the game's native renderer in a fullscreen activity with an interactive HUD page layered
 * above it. Before the native side starts, onCreate publishes settings through environment
 * variables and opens the HUD's loopback listener. It then moves the native surface from the
 * window to an opaque SurfaceView, asks for the highest refresh rate up to about 120 Hz, and adds
 * the HUD. The HUD reports a render edge, and fitGameSurface scales the SurfaceView's buffer so
 * its longer side stays within it; a HUD request toggles orientation, which is saved for the next
 * launch.
 */
package org.torvatro.game;

import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

/** Fullscreen native activity. */
public final class GameActivity extends NativeActivity {
    /**
     * Owned by this activity: prepared in onCreate and closed in onDestroy.
     */
    private final NativeHud hud = new NativeHud();
    /**
     * Upper bound in pixels for the longer side of the game buffer, replaced whenever the HUD
     * reports a new value.
     */
    private int renderEdge = 480;

    @Override
    public void onDestroy() {
        // Closing the HUD first marks it closed and shuts its sockets, so its thread and message
        // callbacks stop before the activity is torn down.
        hud.close();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The environment must be ready before super.onCreate, which starts the native code; these
        // variables are set only here, so a changed hardwareRays preference applies on the next
        // launch.
        try {
            Os.setenv("TORVATRO_ANDROID_RT", getSharedPreferences("graphics", MODE_PRIVATE).getBoolean("hardwareRays", false) ? "1" : "0", true);
            Os.setenv("TORVATRO_NATIVE_CACHE", new File(getFilesDir(), "assets-v1-0.2").getPath(), true);
            // Overwrite false keeps a value already present in the environment.
            Os.setenv("RUST_BACKTRACE", "1", false);
            if (getIntent().getBooleanExtra("torvatroPerf", false)) Os.setenv("TORVATRO_PERF_LOG", "1", true);
            hud.prepare();
        } catch (Exception error) {
            // Failing to set the environment or open the listener aborts creation.
            throw new IllegalStateException("Cannot connect the native HUD", error);
        }
        super.onCreate(savedState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getPreferences(MODE_PRIVATE).getBoolean("portrait", false)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Detaching the window's surface and input queue from NativeActivity lets the SurfaceView
        // carry the native surface instead, through the callback registered on it below.
        getWindow().takeSurface(null);
        getWindow().takeInputQueue(null);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        SurfaceView game = new SurfaceView(this);
        game.getHolder().setFormat(PixelFormat.OPAQUE);
        float refreshRate = gameRefreshRate();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredRefreshRate = refreshRate;
        getWindow().setAttributes(params);
        game.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The frame rate hint needs API 30; older devices rely only on preferredRefreshRate.
            @Override public void surfaceCreated(SurfaceHolder holder) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) holder.getSurface().setFrameRate(refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        // NativeActivity is itself a SurfaceHolder callback, so this hands the SurfaceView's
        // surface lifecycle to the native code.
        game.getHolder().addCallback(this);
        game.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitGameSurface(game));
        addContentView(game, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the game view, the HUD page sits above it; each new edge from the HUD
        // rescales the buffer at once.
        hud.attach(this, edge -> { renderEdge = edge; fitGameSurface(game); }, this::rotateDisplay);
    }

    private void rotateDisplay() {
        // Flips orientation: anything other than portrait becomes portrait, and portrait becomes
        // sensor landscape; the saved flag is the new state, which onCreate reapplies.
        boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getPreferences(MODE_PRIVATE).edit().putBoolean("portrait", portrait).apply();
    }

    /**
     * Among modes with the current physical resolution, picks the highest rate not above 120.5,
     * never below the current one; a current 60 Hz with 60, 90, 120 and 144 Hz modes gives 120.
     */
    private float gameRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float highest = current.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight() && mode.getRefreshRate() <= 120.5F) highest = Math.max(highest, mode.getRefreshRate());
        }
        return highest;
    }

    private void fitGameSurface(SurfaceView game) {
        int width = game.getWidth(), height = game.getHeight(), longEdge = Math.max(width, height);
        // Skips until the view has been laid out and a positive edge is known.
        if (width == 0 || height == 0 || renderEdge <= 0) return;
        // Only shrinks: a 2400x1080 view with edge 480 gives scale 0.2 and a 480x216 buffer, while
        // an edge above 2400 keeps full size.
        float scale = Math.min(1F, (float) renderEdge / longEdge);
        int fixedWidth = Math.max(1, Math.round(width * scale)), fixedHeight = Math.max(1, Math.round(height * scale));
        // setFixedSize is called only when the size differs, since this runs on every layout
        // change.
        if (game.getHolder().getSurfaceFrame().width() != fixedWidth || game.getHolder().getSurfaceFrame().height() != fixedHeight) game.getHolder().setFixedSize(fixedWidth, fixedHeight);
    }
}
