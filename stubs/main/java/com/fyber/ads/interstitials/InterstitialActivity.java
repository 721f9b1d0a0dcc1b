/*
 * Stand-in for the Fyber interstitial ad activity (an ad service, not rebuilt): it shows its ad page in a
 * WebView.
 */
package com.fyber.ads.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class InterstitialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new WebView(this));
    }
}
