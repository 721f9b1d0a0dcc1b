/*
 * Stand-in for MediaBrix's ad state (an ad service, not rebuilt): the ad's type and whether its
 * reward was confirmed.
 */
package com.mediabrix.android.workflow;

public class AdState {
    private final String type;
    private boolean rewardedConfirmation;

    public AdState(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean hasRewardedConfirmation() {
        return rewardedConfirmation;
    }
}
