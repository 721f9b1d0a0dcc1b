/*
 * Runs an Attempt at once and, while it fails, reposts itself on a Handler after delayMillis, at
 * most maxAttempts more times; if the last allowed try also fails, onFinish runs. Example:
 * maxAttempts 2 and 30 ms give up to three tries over about 60 ms.
 */
package com.dralatec.traceback.activity;

import android.os.Handler;

final class RetryTask implements Runnable {
    private WebInterstitial owner;
    private WebInterstitial.Attempt task;
    private int maxAttempts;
    private int delayMillis;
    private Runnable onFinish;
    private int attempts;

    RetryTask(WebInterstitial owner, WebInterstitial.Attempt task, int maxAttempts,
              int delayMillis, Runnable onFinish) {
        this.owner = owner;
        this.task = task;
        this.maxAttempts = maxAttempts;
        this.delayMillis = delayMillis;
        this.onFinish = onFinish;
        attempts = 0;
    }

    @Override
    public void run() {
        if (!task.attempt()) {
            if (attempts < maxAttempts) {
                ++attempts;
                new Handler().postDelayed(this, delayMillis);
            } else if (onFinish != null) {
                onFinish.run();
            }
        }
    }
}
