package org.torvatro.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.system.Os;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class GameActivityTest {
    private ActivityController<GameActivity> start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.torvatro.game");
        return Robolectric.buildActivity(GameActivity.class, launcher).setup();
    }

    private static WebView page(GameActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void startsTheGame() {
        ActivityController<GameActivity> game = start();
        assertTrue(game.get().isResumed());
        assertEquals("https://game.example/walk/", shadowOf(page(game.get())).getLastLoadedUrl());
        assertTrue(Os.getenv("TORVATRO_HUD_TOKEN").matches("[0-9a-f]{32}"));
        assertTrue(Integer.parseInt(Os.getenv("TORVATRO_HUD_PORT")) > 0);
        game.destroy();
    }
}
