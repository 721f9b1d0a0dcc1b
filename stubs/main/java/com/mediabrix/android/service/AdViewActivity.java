/*
 * Stand-in for MediaBrix's ad activity (an ad service, not rebuilt): it shows its ad in a
 * WebView and keeps the playback state of the ad's video, which the host's player would update.
 */
package com.mediabrix.android.service;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.mediabrix.android.workflow.AdState;

import java.util.HashMap;

public class AdViewActivity extends Activity {
    private final HashMap<String, Object> session = new HashMap<String, Object>();
    /**
     * 1 once the video plays.
     */
    private int playbackState;
    private boolean playbackFinished;
    private AdState ad = new AdState(null);
    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new WebView(this));
    }

    public HashMap<String, Object> getSession() {
        return session;
    }
}
