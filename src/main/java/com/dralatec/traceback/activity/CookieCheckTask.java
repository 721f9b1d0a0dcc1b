/*
 * One cookie check in WebInterstitial's show cycle, run by RetryTask: it returns false to ask for
 * another try, or true once the ad cookie or the URL cookie for adHash is found, posting the
 * displayed event in the first case when canShow allows it.
 */
package com.dralatec.traceback.activity;

import android.os.Handler;

final class CookieCheckTask implements WebInterstitial.Attempt {

    private WebInterstitial owner;

    CookieCheckTask(WebInterstitial owner) {
        this.owner = owner;
    }

    @Override
    public boolean attempt() {
        boolean shouldStop = true;
        if (WebInterstitial.isAdCookieSet(owner.adHash)) {
            if (owner.canShow()) {
                owner.onDisplayed();
            }
            WebInterstitial.setAdCookie(owner.adHash);
            final String hash = owner.adHash;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WebInterstitial.setUrlCookie(hash);
                }
            }, 2000);
        } else if (WebInterstitial.isUrlCookieSet(owner.adHash)) {
            WebInterstitial.setUrlCookie(owner.adHash);
        } else {
            shouldStop = false;
        }

        return shouldStop;
    }
}
