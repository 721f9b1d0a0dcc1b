/*
 * Runnable that calls WebInterstitial.loadPage for its owner and WebView, so a RetryTask can
 * reload the page as its finish step.
 */
package com.dralatec.traceback.activity;

import android.webkit.WebView;

final class ShowRunnable implements Runnable {

    private WebInterstitial owner;
    private WebView view;

    ShowRunnable(WebInterstitial owner, WebView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {

        WebInterstitial.loadPage(owner, view);
    }

}
