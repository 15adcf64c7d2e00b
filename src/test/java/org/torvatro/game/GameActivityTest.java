/*
 * Robolectric tests that launch GameActivity through its launcher intent and then play its
 * surroundings. They act as the WebView by calling its WebViewClient directly, and as the HUD page
 * by posting on the port the page was handed. They act as the native renderer by connecting to the
 * loopback port published in TORVATRO_HUD_PORT. The @Before start builds a resumed activity and
 * loads the walk URL, so every test begins holding a port. A test that calls start again replaces
 * controller, activity, page and port, and from then on every helper acts on the newest ones.
 */
package org.torvatro.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Process;
import android.system.Os;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * Launches GameActivity as Android does, on a 2400x1080 landscape screen at 60 Hz, and drives it as
 * the HUD page (on the port it is given) and the native renderer (over the HUD socket) do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class GameActivityTest {
    private static final String WALK = "https://game.example/walk/";
    /**
     * Reassigned by every start, so after a restart within a test, send, frame, get and relay all
     * act on the newest activity, page and port.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private WebView page;
    private RoboWebMessagePort port;

    /**
     * The intent Android's launcher would send; startsTheGame checks that it names GameActivity,
     * so the manifest must declare that activity as the launcher entry.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.torvatro.game");
    }

    /** Starts the game and loads the walk page as the WebView does. */
    @Before
    public void start() {
        start(launcher());
    }

    private void start(Intent intent) {
        // setup drives create, start, resume and the window becoming visible, so the content views
        // exist and the activity is resumed before the page is read.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        // The content view holds the game SurfaceView at index 0 (read by frame) and the HUD
        // WebView at index 1, so the activity must add them in that order.
        page = (WebView) child(1);
        port = load(WALK);
    }

    private View child(int index) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
    }

    /** Returns the port the page is given. */
    private RoboWebMessagePort load(String url) {
        // After both callbacks, the last message posted to the page carries the page's end of a
        // new channel as its first port; if no message was posted this line throws.
        page.getWebViewClient().onPageStarted(page, url, null);
        page.getWebViewClient().onPageFinished(page, url);
        return (RoboWebMessagePort) ((ShadowHudWebView) Shadow.extract(page)).getPageMessage().getPorts()[0];
    }

    private void send(String... messages) {
        // Each string reaches the activity as a message from the page, a JSON array of a command
        // name and an argument array such as ["rotate",[]]; malformed ones are sent too, to check
        // they are ignored.
        for (String message : messages) port.postMessage(new WebMessage(message));
    }

    private String frame() {
        // ShadowGameSurfaceView reports the size last passed to setFixedSize as the surface frame,
        // so this reads the game buffer size the activity chose.
        Rect frame = ((SurfaceView) child(0)).getHolder().getSurfaceFrame();
        return frame.width() + "x" + frame.height();
    }

    private WebResourceResponse get(String url, String method) {
        // Always a main-frame request; a null response means the WebView would load the URL itself
        // instead of being served locally.
        return page.getWebViewClient().shouldInterceptRequest(page, new PageRequest(url, method, true));
    }

    private static Socket connect(String first) throws IOException {
        // The port is read from the environment at call time, so after a new start it finds the
        // new listener; the first bytes must be the token and a newline or the connection is
        // closed.
        Socket renderer = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Os.getenv("TORVATRO_HUD_PORT")));
        // Bounds every read at 5 seconds, so a test fails with a timeout instead of hanging if the
        // activity neither sends nor closes.
        renderer.setSoTimeout(5000);
        renderer.getOutputStream().write(first.getBytes(UTF_8));
        return renderer;
    }

    private static BufferedReader lines(Socket renderer) throws IOException {
        return new BufferedReader(new InputStreamReader(renderer.getInputStream(), UTF_8));
    }

    /** Writes a native line and waits until the page has received it. */
    private void relay(Socket renderer, String line) throws Exception {
        renderer.getOutputStream().write((line + "\n").getBytes(UTF_8));
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
        // main-thread work that forwards the line to the page can run.
        for (int tries = 0; tries < 500 && !port.getReceivedMessages().contains(line); tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(port.getReceivedMessages().contains(line));
    }

    @Test
    public void startsTheGame() {
        assertEquals(GameActivity.class.getName(), launcher().getComponent().getClassName());
        assertTrue(activity.isResumed());
        // Without a saved choice hardware rays are off, the native cache folder sits under the
        // files directory, RUST_BACKTRACE is 1, and without the launch extra no perf log variable
        // is set.
        assertEquals("0", Os.getenv("TORVATRO_ANDROID_RT"));
        assertEquals(new File(activity.getFilesDir(), "assets-v1-0.2").getPath(), Os.getenv("TORVATRO_NATIVE_CACHE"));
        assertEquals("1", Os.getenv("RUST_BACKTRACE"));
        assertNull(Os.getenv("TORVATRO_PERF_LOG"));
        // The renderer must send this token, 32 lowercase hex digits, before anything is relayed.
        assertTrue(Os.getenv("TORVATRO_HUD_TOKEN").matches("[0-9a-f]{32}"));
        assertNotNull(Os.getenv("TORVATRO_HUD_PORT"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(WALK, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void publishesThePerfLogOnRequestAndKeepsTheBacktraceSetting() throws Exception {
        // Set before the new start, so the check below proves the activity keeps an existing value
        // rather than overwriting it with 1.
        Os.setenv("RUST_BACKTRACE", "full", true);
        start(launcher().putExtra("torvatroPerf", true));
        assertEquals("1", Os.getenv("TORVATRO_PERF_LOG"));
        assertEquals("full", Os.getenv("RUST_BACKTRACE"));
    }

    private static Display.Mode mode(int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    private float refreshRate(Display.Mode... modes) {
        // The modes must be in place before a new start so the activity chooses among them; the
        // start replaces the activity that @Before created.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        start();
        return activity.getWindow().getAttributes().preferredRefreshRate;
    }

    @Test
    public void picksTheFastestModeUpTo120HzAtTheCurrentResolution() {
        // 120.5 Hz passes the cap but 120.6 Hz does not, and the 110 and 120 Hz modes at other
        // resolutions are skipped, leaving 90; with only 48 Hz available the result stays 60.
        assertEquals(120.5F, refreshRate(mode(2400, 1080, 90), mode(2400, 1080, 120.5F)), 0);
        assertEquals(90, refreshRate(mode(2400, 1080, 90), mode(2400, 1080, 120.6F), mode(2400, 1200, 110), mode(1200, 1080, 120)), 0);
        assertEquals(60, refreshRate(mode(2400, 1080, 48)), 0);
    }

    @Test
    public void fitsTheGameBufferToRenderEdgesFrom240To16384() {
        // By default the long edge is 480, a fifth of 2400, giving 480x216. An edge of 239 changes
        // nothing, 240 gives 240x108 (1080*240/2400), and 16385 is then ignored. 16384 yields the
        // screen's own 2400x1080, and a non-number and a truncated message leave that unchanged.
        assertEquals("480x216", frame());
        send("[\"renderEdge\",[239]]");
        assertEquals("480x216", frame());
        send("[\"renderEdge\",[240]]", "[\"renderEdge\",[16385]]");
        assertEquals("240x108", frame());
        send("[\"renderEdge\",[16384]]", "[\"renderEdge\",[\"x\"]]", "[\"renderEdge\",[300]");
        assertEquals("2400x1080", frame());
    }

    @Test
    public void rotateTogglesPortraitAndTheNextStartRestoresIt() {
        // The rotate request is saved, and the turned device is played by restarting with portrait
        // qualifiers. The new activity then asks for portrait, a second rotate asks for sensor
        // landscape, and the start after that no longer restores portrait.
        send("[\"rotate\",[]]");
        RuntimeEnvironment.setQualifiers("+port");
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        send("[\"rotate\",[]]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        start();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void servesTheHudPageForEveryWalkUrl() throws IOException {
        // With or without a trailing slash and under a language prefix, each walk URL is answered
        // locally with HTML containing torvatro-native, the same text the page message carries as
        // data.
        for (String url : new String[]{"https://game.example/walk", WALK, "https://game.example/en/walk", "https://game.example/en/walk/"}) {
            WebResourceResponse hud = get(url, "GET");
            assertEquals("text/html", hud.getMimeType());
            assertTrue(new String(hud.getData().readAllBytes(), UTF_8).contains("torvatro-native"));
        }
    }

    @Test
    public void servesAssetsByTypeAndOnlyFromTheFolder() {
        // The MIME type follows the extension, with application/octet-stream for one it does not
        // know.
        String[][] types = {{"t.mjs", "text/javascript"}, {"t.woff2", "font/woff2"}, {"t.png", "image/png"}, {"t.dat", "application/octet-stream"}};
        for (String[] type : types) assertEquals(type[1], get("https://game.example/" + type[0], "GET").getMimeType());
        // A path with .. or a %5C backslash falls through to the WebView rather than being served,
        // while a plain missing file under __faiber gets 404. A missing file under __faiber/assets
        // also falls through, as do a POST, another host and plain http.
        assertNull(get("https://game.example/__faiber/../missing", "GET"));
        assertNull(get("https://game.example/__faiber/%5Cmissing", "GET"));
        assertEquals(404, get("https://game.example/__faiber/missing", "GET").getStatusCode());
        assertNull(get("https://game.example/__faiber/assets/missing", "GET"));
        assertNull(get(WALK, "POST"));
        assertNull(get("https://other.example/t.png", "GET"));
        assertNull(get("http://game.example/t.png", "GET"));
    }

    @Test
    public void locksMainFrameNavigationToWalkUrls() {
        // true cancels a navigation: a main-frame load of a non-walk URL is cancelled, but the
        // same URL in a subframe is allowed.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, new PageRequest(WALK, "GET", true)));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, new PageRequest("https://game.example/shop", "GET", true)));
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, new PageRequest("https://game.example/shop", "GET", false)));
    }

    @Test
    public void handsEachWalkPageLoadANewChannel() {
        // Each walk load posts one message with data torvatro-native and a port, aimed at the game
        // origin only; the first thing the page receives on it is the current hardware-rays
        // setting.
        ShadowHudWebView web = Shadow.extract(page);
        assertEquals("torvatro-native", web.getPageMessage().getData());
        assertEquals(Uri.parse("https://game.example"), web.getPageOrigin());
        assertEquals(List.of("[\"androidRays\",false]"), port.getReceivedMessages());
        // Loading a non-walk page closes the activity's end of the old channel without creating a
        // new one; only the next walk load brings a second, different port.
        load("https://game.example/shop");
        assertTrue(port.getConnectedPort().isClosed());
        assertEquals(1, shadowOf(page).getCreatedPorts().size());
        assertNotSame(port, load(WALK));
    }

    @Test
    public void savesHardwareRaysForTheNextStart() {
        // The choice takes effect at the next start, both in TORVATRO_ANDROID_RT and in the
        // setting first sent to the new page.
        send("[\"androidRays\",[true]]");
        start();
        assertEquals("1", Os.getenv("TORVATRO_ANDROID_RT"));
        assertEquals(List.of("[\"androidRays\",true]"), port.getReceivedMessages());
    }

    @Test
    public void opensOnlyReleaseApksFromTheCdn() {
        String path = "/game-releases/android/1.2.3/torvatro.apk";
        // Rejected in turn: another host, plain http, a two-part version, the valid message padded
        // with 2048 spaces, and truncated JSON. Nothing starts until the exact https URL on
        // cdn.game.example arrives, which opens as ACTION_VIEW.
        send("[\"downloadUpdate\",[\"https://cdn.example" + path + "\"]]", "[\"downloadUpdate\",[\"http://cdn.game.example" + path + "\"]]",
                "[\"downloadUpdate\",[\"https://cdn.game.example/game-releases/android/1.2/torvatro.apk\"]]",
                "[\"downloadUpdate\",[\"https://cdn.game.example" + path + "\"]" + " ".repeat(2048) + "]", "[\"downloadUpdate\",[");
        assertNull(shadowOf(activity).getNextStartedActivity());
        send("[\"downloadUpdate\",[\"https://cdn.game.example" + path + "\"]]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://cdn.game.example" + path), started.getData());
    }

    @Test
    public void exitFinishesAndKillsTheProcess() {
        // exit both finishes the activity and kills its own process, which Robolectric records
        // rather than performing.
        send("[\"exit\",[]]");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void relaysLinesBothWaysInOrderAfterTheToken() throws Exception {
        send("[\"early\",[]]");
        // The HUD's send thread drops it once it runs, as no client is connected.
        Thread.sleep(300);
        // A wrong token makes the activity close the connection, so readLine returns null at once
        // rather than timing out.
        assertNull(lines(connect("wrong\n")).readLine());
        // A client silent past 2 seconds is dropped, and the next one is still accepted.
        assertNull(lines(connect("")).readLine());
        // Only after the correct token are lines relayed both ways. The renderer's hello reaches
        // the page, and page messages reach the renderer one per line in order. "two" holds a
        // newline and is not delivered, so "three" directly follows "one".
        Socket renderer = connect(Os.getenv("TORVATRO_HUD_TOKEN") + "\n");
        relay(renderer, "hello");
        send("[\"one\",[]]", "[\"two\",\n[]]", "[\"three\",[]]");
        BufferedReader lines = lines(renderer);
        assertEquals("[\"one\",[]]", lines.readLine());
        assertEquals("[\"three\",[]]", lines.readLine());
    }

    @Test
    public void destroyingClosesTheListenerConnectionChannelAndPage() throws Exception {
        // Destroy closes the listener, so a connection is refused; the following start opens a new
        // one that connect finds through the environment.
        controller.destroy();
        assertThrows(IOException.class, () -> connect(""));
        start();
        Socket renderer = connect(Os.getenv("TORVATRO_HUD_TOKEN") + "\n");
        relay(renderer, "hello");
        // Destroying with a live renderer closes that socket, the activity's end of the page
        // channel and the WebView itself.
        controller.destroy();
        assertNull(lines(renderer).readLine());
        assertTrue(port.getConnectedPort().isClosed());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
