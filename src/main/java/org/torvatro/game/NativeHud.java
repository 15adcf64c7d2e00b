/*
 * Connects a WebView HUD page to the native renderer over a loopback TCP socket. prepare must run
 * first: it opens the listener on a system-chosen port and publishes that port and a random token
 * through the environment for the native side. attach serves bundled assets to the page under a
 * fixed https origin, opens a message channel once the walk page has loaded, and starts a thread
 * that accepts the first connection presenting the token and relays its lines to the page. Page
 * messages are either handled here (rotation, render edge, update download, ray setting, exit) or
 * forwarded as single lines to the native side; close stops both directions.
 */
package org.torvatro.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.system.Os;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;

/** Same-origin interactive HUD connected to the native renderer. */
final class NativeHud {
    private static final Uri ORIGIN = Uri.parse("https://game.example");

    /**
     * 32 hex characters the native side must send as its first line to be accepted.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");
    /**
     * A single thread keeps forwarded lines in order and keeps socket writes off the UI thread.
     */
    private final ExecutorService sends = Executors.newSingleThreadExecutor();
    private ServerSocket listener;
    private Socket connection;
    private WebView page;
    private WebMessagePort channel;
    /**
     * Set by the socket thread after authentication and read by the send thread; while null, page
     * messages meant for the native side are dropped.
     */
    private volatile PrintWriter writer;
    /**
     * Read across the UI, socket and send threads; once true, callbacks ignore messages.
     */
    private volatile boolean closed;

    void prepare() throws Exception {
        // Backlog of one, bound to loopback only; port 0 lets the system choose a free port.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Os.setenv("TORVATRO_HUD_PORT", Integer.toString(listener.getLocalPort()), true);
        Os.setenv("TORVATRO_HUD_TOKEN", token, true);
    }

    void attach(Activity activity, IntConsumer renderEdge, Runnable rotateDisplay) {
        page = new WebView(activity);
        page.setBackgroundColor(Color.TRANSPARENT);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        page.setWebViewClient(new WebViewClient() {
            // Blocks main-frame navigation to anything but a walk page; subframe navigation goes
            // ahead.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request.isForMainFrame() && !isWalk(request.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Only GET requests for the https ORIGIN host are served from assets; anything
                // else is left to the WebView.
                if (!ORIGIN.getHost().equals(target.getHost()) || !"https".equals(target.getScheme()) || !"GET".equals(request.getMethod())) return null;
                // Every walk path maps to the app shell: a request for /en/walk loads
                // native-ui/index.html, while /app.js loads native-ui/app.js.
                String path = isWalk(target) ? "/index.html" : target.getPath();
                // Rejecting parent steps, backslashes and relative paths keeps lookups inside the
                // native-ui asset folder.
                if (path == null || path.contains("..") || path.contains("\\") || !path.startsWith("/")) return null;
                try {
                    InputStream stream = activity.getAssets().open("native-ui" + path);
                    // Guessed types are replaced for script, style and font files, and unknown
                    // ones fall back to application/octet-stream.
                    String type = URLConnection.guessContentTypeFromName(path);
                    if (path.endsWith(".js") || path.endsWith(".mjs")) type = "text/javascript";
                    if (path.endsWith(".css")) type = "text/css";
                    if (path.endsWith(".woff2")) type = "font/woff2";
                    return new WebResourceResponse(type != null ? type : "application/octet-stream", "UTF-8", stream);
                } catch (IOException missing) {
                    // Missing files under /__faiber/, except its assets subfolder, get an empty
                    // 404; other misses return null so the WebView loads them itself.
                    if (path.startsWith("/__faiber/") && !path.startsWith("/__faiber/assets/")) return new WebResourceResponse("text/plain", "UTF-8", 404, "Native renderer resource unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    return null;
                }
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Dropping the old channel on each new load lets onPageFinished build a fresh one.
                if (channel != null) { channel.close(); channel = null; }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // At most one channel per load, and only for a walk page.
                if (closed || channel != null || !isWalk(Uri.parse(url))) return;
                WebMessagePort[] ports = view.createWebMessageChannel();
                channel = ports[0];
                channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort port, WebMessage message) {
                        String json = message.getData();
                        // Control messages are matched as exact JSON text; anything unmatched
                        // falls through to forwarding.
                        if (!closed && "[\"rotate\",[]]".equals(json)) { rotateDisplay.run(); return; }
                        if (!closed && json != null && json.startsWith("[\"renderEdge\",")) {
                            try {
                                int edge = new JSONArray(json).getJSONArray(1).getInt(0);
                                // Edges outside 240 to 16384 are ignored; a renderEdge message
                                // carrying 720 passes 720 on.
                                if (edge >= 240 && edge <= 16384) renderEdge.accept(edge);
                            } catch (JSONException ignored) { }
                            return;
                        }
                        if (!closed && json != null && json.length() < 2048 && json.startsWith("[\"downloadUpdate\",")) {
                            try {
                                String address = new JSONArray(json).getJSONArray(1).getString(0);
                                // Only APK addresses matching the fixed release path pattern are
                                // opened, by whatever app handles the view intent; a missing
                                // handler is ignored.
                                if (address.matches("https://cdn\\.game\\.example/game-releases/android/\\d+\\.\\d+\\.\\d+/[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk")) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
                            } catch (JSONException | ActivityNotFoundException ignored) { }
                            return;
                        }
                        if (!closed && ("[\"androidRays\",[true]]".equals(json) || "[\"androidRays\",[false]]".equals(json))) {
                            // Stored for GameActivity, which exports it to the native side on its
                            // next onCreate.
                            activity.getSharedPreferences("graphics", Context.MODE_PRIVATE).edit().putBoolean("hardwareRays", json.contains("true")).apply();
                            return;
                        }
                        // Killing the process after finishing ends the native renderer as well.
                        if (!closed && "[\"exit\",[]]".equals(json)) { activity.finishAndRemoveTask(); android.os.Process.killProcess(android.os.Process.myPid()); return; }
                        // The native side reads newline-delimited lines, so multi-line or very
                        // large messages are dropped; writes happen on the send thread.
                        if (!closed && json != null && json.length() < 2000000 && json.indexOf('\n') < 0) sends.execute(() -> { PrintWriter out = writer; if (out != null) out.println(json); });
                    }
                });
                // The page receives port 1 in a message whose data is torvatro-native. Delivery is
                // limited to ORIGIN.
                view.postWebMessage(new WebMessage("torvatro-native", new WebMessagePort[]{ports[1]}), ORIGIN);
                // The page learns the stored ray setting as soon as the channel opens.
                boolean rays = activity.getSharedPreferences("graphics", Context.MODE_PRIVATE).getBoolean("hardwareRays", false);
                channel.postMessage(new WebMessage("[\"androidRays\"," + rays + "]"));
            }
        });
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.loadUrl("https://game.example/walk/");

        new Thread(() -> {
            try {
                while (!closed) {
                    // Accepts clients until one presents the token; each gets two seconds to send
                    // its first line.
                    Socket accepted = listener.accept();
                    accepted.setSoTimeout(2000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream(), StandardCharsets.UTF_8));
                    String first = null;
                    try { first = in.readLine(); } catch (SocketTimeoutException silent) { }
                    // A timeout or closed stream leaves first null, which also fails the check.
                    if (!token.equals(first)) { accepted.close(); continue; }
                    connection = accepted;
                    // After authentication, reads block without limit, small lines go out
                    // immediately, and each println flushes.
                    accepted.setSoTimeout(0);
                    accepted.setTcpNoDelay(true);
                    writer = new PrintWriter(new OutputStreamWriter(accepted.getOutputStream(), StandardCharsets.UTF_8), true);
                    // Closing the listener refuses further connections, so only this one is
                    // served.
                    listener.close();
                    String line;
                    while (!closed && (line = in.readLine()) != null) {
                        final String message = line;
                        // Posted on the UI thread, where channel is replaced; lines arriving while
                        // no channel exists are dropped.
                        activity.runOnUiThread(() -> { if (!closed && channel != null) channel.postMessage(new WebMessage(message)); });
                    }
                    // End of stream ends the thread; no new connection is accepted.
                    return;
                }
            } catch (IOException error) { if (!closed) Log.e("Torvatro", "Native HUD connection closed", error); }
        }, "torvatro-hud").start();
    }

    private static boolean isWalk(Uri target) {
        // Matches /walk and /en/walk on the https game host, with or without a trailing slash.
        return "https".equals(target.getScheme()) && "game.example".equals(target.getHost()) && ("/walk/".equals(target.getPath()) || "/walk".equals(target.getPath()) || "/en/walk/".equals(target.getPath()) || "/en/walk".equals(target.getPath()));
    }

    void close() {
        // The flag goes first so callbacks and the socket thread stop forwarding; closing the
        // sockets unblocks a pending accept or readLine.
        closed = true;
        try { if (listener != null) listener.close(); if (connection != null) connection.close(); } catch (IOException ignored) { }
        // Queued sends are discarded.
        sends.shutdownNow();
        if (channel != null) channel.close();
        if (page != null) page.destroy();
    }
}
