/*
 * Checks the Fyber integration end to end: the rule starts the SDK against the event server, then
 * each test starts Fyber with app id 4242 and the integration, shows an ad activity the way Fyber
 * does, and reads what the server received. Because lastData(n) asserts exactly n posts, each step
 * must add one event and no more. The ad type in the displayed, clicked and closed events follows
 * the class of the ad activity.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.integrations.fyber.FyberIntegration;
import com.dralatec.traceback.integrations.fyber.TracebackFyber;
import com.dralatec.traceback.server.EventServer;
import com.fyber.Fyber;
import com.fyber.ads.interstitials.InterstitialActivity;
import com.fyber.ads.ofw.OfferWallActivity;
import com.fyber.ads.videos.RewardedVideoActivity;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FyberTest {

    @Rule
    public final TestSdk sdk = new TestSdk();

    /**
     * JUnit runs the rule's before() ahead of this method, so Fyber and the integration start on
     * an SDK that is already running.
     */
    @Before
    public void startFyber() throws Exception {
        AdPage.open();
        Fyber.start("4242");
        TracebackFyber.initialize();
    }

    /**
     * Follows Android's order when an activity covers the app: the app pauses, the ad activity is
     * created and resumed, and then the app stops. The first idle lets the queued lifecycle work
     * run before the page is marked shown. The 100 ms run lets the displayed event go out before
     * the caller counts posts.
     */
    private <T extends Activity> ActivityController<T> showAd(Class<T> type) throws Exception {
        sdk.app.pause();
        ActivityController<T> ad = Robolectric.buildActivity(type).setup();
        sdk.app.stop();
        TestSdk.idle();
        AdPage.show(AdPage.of(ad.get()));
        TestSdk.idleFor(100);
        return ad;
    }

    @Test
    public void eachAdActivityGivesDisplayedWithAppIdAndType() throws Exception {
        showAd(InterstitialActivity.class);
        JSONObject interstitial = sdk.lastData(1);
        showAd(RewardedVideoActivity.class);
        JSONObject video = sdk.lastData(2);
        showAd(OfferWallActivity.class);
        JSONObject offerWall = sdk.lastData(3);

        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), interstitial.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), video.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals(Advertising.AdType.OFFER_WALL.getValue(), offerWall.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        for (JSONObject data : new JSONObject[] {interstitial, video, offerWall}) {
            // Each event's data must hold both the app id and the Fyber SDK version, at any depth.
            assertTrue(TestSdk.holds(data, "4242", Fyber.RELEASE_VERSION_STRING));
        }
    }

    @Test
    public void clickOnAFyberUrlGivesClickedWithThePackage() throws Exception {
        WebView view = AdPage.of(showAd(InterstitialActivity.class).get());
        sdk.lastData(1);
        // Reads the integration's private config for the interstitial class. Its urlPrefix may
        // list several prefixes separated by commas, and the first one is used.
        Method config = FyberIntegration.class.getDeclaredMethod("createEventData", String.class);
        config.setAccessible(true);
        String prefix = ((JSONObject) config.invoke(null, InterstitialActivity.class.getName())).getString("urlPrefix").split(",")[0];

        // A URL outside the prefix must add no post, or the count of two below is exceeded.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/elsewhere");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                prefix + "?to=" + URLEncoder.encode("market://details?id=com.example.game", "UTF-8"));
        TestSdk.idle();

        JSONObject clicked = sdk.lastData(2);
        assertEquals("com.example.game", clicked.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), clicked.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }

    @Test
    public void closingGivesClosedTypedByTheAdActivity() throws Exception {
        ActivityController<RewardedVideoActivity> ad = showAd(RewardedVideoActivity.class);
        sdk.lastData(1);
        // The ad pauses, the app comes back to the front, and then the ad finishes. The closed
        // event still carries the rewarded video type, so the type comes from the ad activity and
        // not from the app activity now in front.
        ad.pause();
        sdk.app.restart().resume();
        ad.get().finish();
        ad.stop();
        TestSdk.idle();

        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), sdk.lastData(2).getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }
}
