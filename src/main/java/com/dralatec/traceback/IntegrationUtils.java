package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.activity.ActivityTracker;
import com.dralatec.traceback.activity.WebInterstitial;
import com.dralatec.traceback.activity.WebViewClientDelegate;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the integrations share: the activity on screen, and the link between an ad activity and
 * its WebInterstitial.
 */
public final class IntegrationUtils {

    public static Activity getCurrentActivity() {
        return ActivityTracker.create(null).getActivity();
    }

    public static String getLastActivityName() {
        return ActivityTracker.create(null).getActivityName();
    }

    /**
     * Follows the lifecycle of the ad activity that params names: on resume its first WebView gets
     * a WebInterstitial (one per activity) that is readied and shown, on pause a click made in the
     * page is looked for, and a stop while finishing closes it.
     */
    public static void setupActivityListener(JSONObject params) {
        AdActivityInterstitial.listen(params.optString("adActivityName"), params.optString("integrationKey"),
                params.optBoolean("useWebViewClient"), params.optString("urlPrefix").split(","),
                params.optString("jsToInject", null));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = findWebView(group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    /**
     * A subclass, so that the listeners may run the interstitial's protected steps.
     */
    private static final class AdActivityInterstitial extends WebInterstitial {

        AdActivityInterstitial(String adId, String url, WebView webView) {
            super(adId, url, webView);
        }

        static void listen(final String adActivityName, final String integrationKey, final boolean useWebViewClient,
                           final String[] urlPrefixes, final String jsToInject) {
            final Map<Activity, AdActivityInterstitial> interstitials = new WeakHashMap<Activity, AdActivityInterstitial>();

            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    Activity activity = (Activity) getParam(0, params);
                    if (activity == null || !adActivityName.equals(data.optString(LocalEventConsts.EVENT_KEY_ACTIVITY))) {
                        return;
                    }
                    WebView webView = findWebView(activity.getWindow().getDecorView());
                    if (webView == null) {
                        return;
                    }
                    AdActivityInterstitial interstitial = interstitials.get(activity);
                    if (interstitial == null) {
                        interstitial = new AdActivityInterstitial(integrationKey, jsToInject, webView);
                        interstitials.put(activity, interstitial);
                    }
                    WebViewClient client = webView.getWebViewClient();
                    if (useWebViewClient && !(client instanceof WebViewClientWrapper)) {
                        webView.setWebViewClient(interstitial.clickReporter(client, urlPrefixes));
                    }
                    interstitial.onActivityReady(activity);
                    interstitial.scheduleShow(webView);
                }
            });

            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_PAUSED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    AdActivityInterstitial interstitial = interstitials.get(getParam(0, params));
                    if (interstitial != null) {
                        interstitial.scheduleCookieCheck(null);
                    }
                }
            });

            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STOPPED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    Activity activity = (Activity) getParam(0, params);
                    if (activity != null && activity.isFinishing() && interstitials.containsKey(activity)) {
                        interstitials.remove(activity).onClosed();
                    }
                }
            });
        }

        /**
         * Wraps the page's client; a URL that starts with one of the prefixes is reported as a
         * click, with the URL as its click URL.
         */
        private WebViewClient clickReporter(WebViewClient client, final String[] urlPrefixes) {
            return new WebViewClientDelegate(client) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    for (String prefix : urlPrefixes) {
                        if (!prefix.isEmpty() && url.startsWith(prefix)) {
                            try {
                                postClicked(new JSONObject().put(LocalEventConsts.EVENT_KEY_CLICK_URL, url), null);
                            } catch (JSONException e) {
                                LogUtils.LogError(IntegrationUtils.class.getName(), e.getLocalizedMessage());
                            }
                            break;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            };
        }
    }
}
