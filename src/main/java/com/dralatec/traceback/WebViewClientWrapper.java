package com.dralatec.traceback;

import android.webkit.WebViewClient;

/**
 * A WebViewClient that stands in front of another one.
 */
public interface WebViewClientWrapper {
    WebViewClient getWrappedWebViewClient();
}
