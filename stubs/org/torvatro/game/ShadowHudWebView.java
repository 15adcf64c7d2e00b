package org.torvatro.game;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine's delivery to the page's main frame, which Robolectric drops: it
 * keeps the last message posted to the page and its target origin.
 */
@Implements(WebView.class)
public class ShadowHudWebView extends ShadowWebView {
    private WebMessage pageMessage;
    private Uri pageOrigin;

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        // Only records the last call; nothing reaches a page, whereas WebView delivers the message
        // to the main frame.
        pageMessage = message;
        pageOrigin = targetOrigin;
    }

    public WebMessage getPageMessage() { return pageMessage; }

    public Uri getPageOrigin() { return pageOrigin; }
}
