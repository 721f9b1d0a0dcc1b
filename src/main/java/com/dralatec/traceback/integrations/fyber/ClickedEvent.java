/*
 * Turns a Fyber ad click into an ad-clicked local event carrying the shared Fyber fields.
 */
package com.dralatec.traceback.integrations.fyber;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

final class ClickedEvent extends LocalEvent {
    @Override
    public final void onEvent(JSONObject eventData, Object... extras) {
        // Ad type comes from the current activity's class name; eventData is filled in place and
        // posted.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, FyberIntegration.instance.addAdData(eventData, IntegrationUtils.getCurrentActivity().getClass().getName()));
    }
}
