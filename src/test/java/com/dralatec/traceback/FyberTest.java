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
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
    private EventServer server;
    private ActivityController<Activity> app;

    @Before
    public void startFyber() throws Exception {
        server = new EventServer();
        AdPage.open();
        app = TestSdk.start(server);
        Fyber.start("4242");
        TracebackFyber.initialize();
    }

    @After
    public void stopSdk() throws Exception {
        TestSdk.stop(server);
    }

    private <T extends Activity> ActivityController<T> showAd(Class<T> type) throws Exception {
        app.pause();
        ActivityController<T> ad = Robolectric.buildActivity(type).setup();
        app.stop();
        TestSdk.idle();
        AdPage.show(AdPage.of(ad.get()));
        TestSdk.idleFor(100);
        return ad;
    }

    private JSONObject lastData(int count) throws Exception {
        List<EventServer.Post> posts = server.await(count);
        assertEquals(count, posts.size());
        assertTrue(TestSdk.sentUnderItsName(posts.get(count - 1)));
        return posts.get(count - 1).body.getJSONObject("data");
    }

    @Test
    public void eachAdActivityGivesDisplayedWithAppIdAndType() throws Exception {
        showAd(InterstitialActivity.class);
        JSONObject interstitial = lastData(1);
        showAd(RewardedVideoActivity.class);
        JSONObject video = lastData(2);
        showAd(OfferWallActivity.class);
        JSONObject offerWall = lastData(3);

        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), interstitial.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), video.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals(Advertising.AdType.OFFER_WALL.getValue(), offerWall.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        for (JSONObject data : new JSONObject[] {interstitial, video, offerWall}) {
            assertTrue(TestSdk.holds(data, "4242", Fyber.RELEASE_VERSION_STRING));
        }
    }

    @Test
    public void clickOnAFyberUrlGivesClickedWithThePackage() throws Exception {
        WebView view = AdPage.of(showAd(InterstitialActivity.class).get());
        lastData(1);
        Method config = FyberIntegration.class.getDeclaredMethod("createEventData", String.class);
        config.setAccessible(true);
        String prefix = ((JSONObject) config.invoke(null, InterstitialActivity.class.getName())).getString("urlPrefix").split(",")[0];

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/elsewhere");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                prefix + "?to=" + URLEncoder.encode("market://details?id=com.example.game", "UTF-8"));
        TestSdk.idle();

        JSONObject clicked = lastData(2);
        assertEquals("com.example.game", clicked.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), clicked.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }

    @Test
    public void closingGivesClosedTypedByTheAdActivity() throws Exception {
        ActivityController<RewardedVideoActivity> ad = showAd(RewardedVideoActivity.class);
        lastData(1);
        ad.pause();
        app.restart().resume();
        ad.get().finish();
        ad.stop();
        TestSdk.idle();

        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), lastData(2).getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }
}
