/*
 * Turns a Fyber ad close into an ad-closed local event enriched by addAdData.
 */
package com.dralatec.traceback.integrations.fyber;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

final class ClosedEvent extends LocalEvent {
    @Override
    public final void onEvent(JSONObject eventData, Object... extras) {
        // Ad type is taken from IntegrationUtils.getLastActivityName() rather than the current
        // activity.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, FyberIntegration.instance.addAdData(eventData, IntegrationUtils.getLastActivityName()));
    }
}
