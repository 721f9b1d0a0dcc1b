/*
 * Turns a Fyber ad display into an ad-displayed local event, and on the way fills in the shared
 * app id when it is still missing by scanning Fyber's configuration object.
 */
package com.dralatec.traceback.integrations.fyber;

import com.fyber.Fyber;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DisplayedEvent extends LocalEvent {
    @Override
    public final void onEvent(JSONObject eventData, Object... extras) {
        final FyberIntegration instance = FyberIntegration.instance;

        // Once appId is set, later displays skip the scan; if no field matches, the scan runs
        // again on each display.
        if (instance.appId == null) {
            // Search the fields of Fyber's configs by reflection for a matching value
            final Fyber.a configs = Fyber.getConfigs();
            Field[] fields = configs.getClass().getDeclaredFields();
            for (Field f : fields) {
                // Needed so private fields of the config object can be read.
                f.setAccessible(true);
                try {
                    Object o = f.get(configs);
                    if (o != null) {
                        // The field's text is rewritten with one decoded replacement before
                        // matching.
                        String s = o.toString().replace(FyberIntegration.decodeString((byte) FyberIntegration.encodedData [5], (byte) (FyberIntegration.encodedData [5] | 0x6b),
                                (short) ((byte) (FyberIntegration.encodedData [5] | 0x6b) | 0x10)), FyberIntegration.decodeString((byte) FyberIntegration.encodedData [5], (byte) (FyberIntegration.encodedData [5] | 0x55), 171));
                        // The pattern must match the whole string; its first group becomes appId
                        // and the first matching field wins.
                        Matcher matcher = Pattern.compile(FyberIntegration.decodeString((byte) FyberIntegration.encodedData [26], (byte) FyberIntegration.encodedData [82], 123)).matcher(s);
                        if (matcher.matches()) {
                            instance.appId = matcher.group(1);
                            break;
                        }
                    }
                } catch (IllegalAccessException e) {
                }
            }

        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, instance.addAdData(eventData, IntegrationUtils.getCurrentActivity().getClass().getName()));
    }
}
