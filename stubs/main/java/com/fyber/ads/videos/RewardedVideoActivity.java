/*
 * Stand-in for the Fyber rewarded video ad activity (an ad service, not rebuilt): it shows its ad page in a
 * WebView.
 */
package com.fyber.ads.videos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class RewardedVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new WebView(this));
    }
}
