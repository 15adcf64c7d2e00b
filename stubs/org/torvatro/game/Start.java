package org.torvatro.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Process;
import android.system.Os;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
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
 * The start on this host. Robolectric plays Android and launches GameActivity with its launcher
 * intent; this class plays the WebView (the HUD page's requests, loads and messages) and the native
 * renderer, a stand-in that connects to the HUD socket and prints what it receives. Then it runs
 * typed commands from standard input: page JSON, native LINE, get URL, go URL, restart.
 */
public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A phone of 2400x1080 pixels held in landscape, as the manifest asks. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
    public static final class Host {
        private final BlockingQueue<String> rendererLines = new LinkedBlockingQueue<>();
        private ActivityController<GameActivity> controller;
        private WebView page;
        private RoboWebMessagePort pagePort;
        private int pageSeen;
        private PrintWriter renderer;
        private String state = "";

        @Test
        public void run() throws Exception {
            displayModes();
            launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            for (String line; (line = in.readLine()) != null; report()) {
                String[] command = line.split(" ", 2);
                String argument = command.length > 1 ? command[1] : "";
                if ("page".equals(command[0])) pagePort.postMessage(new WebMessage(argument));
                else if ("native".equals(command[0])) renderer.println(argument);
                else if ("get".equals(command[0])) request(argument);
                else if ("restart".equals(command[0])) { controller.destroy(); launch(); }
                else if ("go".equals(command[0])) {
                    boolean cancelled = page.getWebViewClient().shouldOverrideUrlLoading(page, new PageRequest(argument, "GET", true));
                    System.out.println("go " + argument + ": " + (cancelled ? "cancelled" : "allowed"));
                    if (!cancelled) load(argument);
                } else System.out.println("unknown command: " + line);
            }
            controller.destroy();
            report();
        }

        /** The phone's display modes at its current resolution, which a turn of the device resets here. */
        private static void displayModes() {
            Display.Mode current = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
            // Fixed rates of 60, 90, 120 and 144 Hz at the current size stand in for the device's
            // own list, which a real display reports itself.
            float[] rates = {60, 90, 120, 144};
            Display.Mode[] modes = new Display.Mode[rates.length];
            for (int id = 0; id < rates.length; id++) modes[id] = ShadowDisplayManager.ModeBuilder.modeBuilder(id + 1).setWidth(current.getPhysicalWidth()).setHeight(current.getPhysicalHeight()).setRefreshRate(rates[id]).build();
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        }

        private void launch() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.torvatro.game");
            if (Boolean.getBoolean("torvatroPerf")) intent.putExtra("torvatroPerf", true);
            controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
            for (String name : new String[]{"TORVATRO_ANDROID_RT", "TORVATRO_NATIVE_CACHE", "TORVATRO_PERF_LOG", "TORVATRO_HUD_PORT", "TORVATRO_HUD_TOKEN", "RUST_BACKTRACE"}) System.out.println(name + "=" + Os.getenv(name));
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            page = (WebView) content.getChildAt(1);
            load(shadowOf(page).getLastLoadedUrl());
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Os.getenv("TORVATRO_HUD_PORT")));
            renderer = new PrintWriter(socket.getOutputStream(), true, UTF_8);
            renderer.println(Os.getenv("TORVATRO_HUD_TOKEN"));
            // Unlike a native renderer, this one sends only the token and typed lines, and merely
            // queues what it reads for report to print.
            new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                    for (String line; (line = lines.readLine()) != null; ) rendererLines.add("renderer received " + line);
                } catch (Exception closed) { }
                rendererLines.add("renderer disconnected");
            }).start();
            report();
        }

        /** Loads a URL in the main frame as a WebView does, which hands the page a new port. */
        private void load(String url) throws Exception {
            // Runs the request and both page callbacks at once on this thread, where a WebView
            // fetches and reports a load asynchronously; so the page message is present right
            // after.
            request(url);
            WebViewClient client = page.getWebViewClient();
            client.onPageStarted(page, url, null);
            client.onPageFinished(page, url);
            WebMessage message = ((ShadowHudWebView) Shadow.extract(page)).getPageMessage();
            if (message != null && message.getPorts()[0] != pagePort) {
                System.out.println("page received " + message.getData() + " with a port");
                pagePort = (RoboWebMessagePort) message.getPorts()[0];
                pageSeen = 0;
            }
        }

        private void request(String url) throws Exception {
            // Every request here is a main-frame GET with no headers, unlike a WebView's, which
            // carries the real frame, method and headers.
            WebResourceResponse response = page.getWebViewClient().shouldInterceptRequest(page, new PageRequest(url, "GET", true));
            if (response == null) System.out.println("get " + url + ": falls through");
            // A WebView serves a response without a status as 200.
            else System.out.println("get " + url + ": " + Math.max(200, response.getStatusCode()) + " " + response.getMimeType() + " " + response.getData().readAllBytes().length + " bytes");
        }

        /** Prints what the page and the renderer received and what changed in the activity. */
        private void report() throws Exception {
            // A fixed 200 ms wait and one idle stand in for waiting on the socket threads;
            // anything later shows only at the next report.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            GameActivity activity = controller.get();
            int requested = activity.getRequestedOrientation();
            boolean portrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Any request other than portrait turns the device to landscape here, unlike Android,
            // where sensor and unspecified orientations follow the sensor.
            if (!activity.isDestroyed() && portrait != (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                // The device turns to the requested orientation, as a rotation would.
                RuntimeEnvironment.setQualifiers(portrait ? "+port" : "+land");
                displayModes();
                controller.configurationChange();
                ShadowLooper.idleMainLooper();
            }
            List<String> received = pagePort.getReceivedMessages();
            for (; pageSeen < received.size(); pageSeen++) System.out.println("page received " + received.get(pageSeen));
            for (String line; (line = rendererLines.poll()) != null; ) System.out.println(line);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started " + started.getAction() + " " + started.getData());
            Rect frame = ((SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getHolder().getSurfaceFrame();
            String now = "refresh rate " + activity.getWindow().getAttributes().preferredRefreshRate + " Hz, game surface " + frame.width() + "x" + frame.height() + ", requested orientation " + ActivityInfo.screenOrientationToString(requested) + (activity.isFinishing() ? ", finishing" : "") + (activity.isDestroyed() ? ", destroyed" : "") + (ShadowProcess.wasKilled(Process.myPid()) ? ", process killed" : "");
            if (!now.equals(state)) System.out.println(state = now);
        }
    }
}
