package org.torvatro.game;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A request of the HUD page, as the WebView hands it to the WebViewClient. */
final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;

    PageRequest(String url, String method, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.method = method;
        this.mainFrame = mainFrame;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    /**
     * Redirect and gesture are always false and headers always empty here, where a WebView's own
     * request reports the real ones.
     */
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
