/*
 * Tests the integration's web interstitial tracking on its own. Only the integration is started,
 * not Fyber, and the tests read the local events it posts rather than the server. Listeners are
 * registered before the ad activity is built, so events from its first page are caught.
 */
package com.dralatec.traceback;

import android.webkit.WebView;

import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.integrations.fyber.TracebackFyber;
import com.fyber.ads.interstitials.InterstitialActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * The web interstitial of an integration's ad activity, read from the cookies its page sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WebInterstitialTest {
    private ActivityController<InterstitialActivity> ad;
    private WebView view;
    private List<Object[]> displayed;
    private List<Object[]> clicked;
    private List<Object[]> closed;

    @Rule
    public final TestSdk sdk = new TestSdk();

    @Before
    public void openAd() throws Exception {
        AdPage.open();
        TracebackFyber.initialize();
        displayed = TestSdk.listen(interstitialEvent(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED));
        clicked = TestSdk.listen(interstitialEvent(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED));
        closed = TestSdk.listen(interstitialEvent(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED));
        ad = Robolectric.buildActivity(InterstitialActivity.class).setup();
        TestSdk.idle();
        view = AdPage.of(ad.get());
    }

    /**
     * The name under which the integration listens to its interstitial's event.
     */
    private static String interstitialEvent(String event) throws Exception {
        // The integration registers under a name that starts with the plain event name and adds to
        // it. The first such key among the registration counts is taken. If there is none, the
        // integration is not listening, so TracebackFyber.initialize must run before this.
        Field counts = DeviceInfo.class.getDeclaredField("registrationCounts");
        counts.setAccessible(true);
        for (Object name : ((Map<?, ?>) counts.get(null)).keySet()) {
            if (((String) name).startsWith(event) && !name.equals(event)) {
                return (String) name;
            }
        }
        throw new AssertionError("nothing listens to " + event);
    }

    @Test
    public void shownCookieGivesDisplayedOnceAndIsCleared() throws Exception {
        AdPage.show(view);
        // Even after three seconds of running there is a single displayed event. Its data carries
        // the page's hash, its object is the view itself, and the shown mark is cleared.
        TestSdk.idleFor(3000);

        assertEquals(1, displayed.size());
        assertEquals(AdPage.hash(view), ((JSONObject) displayed.get(0)[0]).getString(LocalEventConsts.EVENT_KEY_AD_HASH));
        assertSame(view, displayed.get(0)[1]);
        assertFalse(AdPage.shown(view));
    }

    @Test
    public void clickCookieGivesClickedWithItsUserInfo() throws Exception {
        ad.pause();
        // The click is set while the ad is paused. The user info given with the click is passed on
        // in the data, next to the hash.
        AdPage.click(view, new JSONObject().put("placement", "menu"));
        TestSdk.idleFor(100);

        assertEquals(1, clicked.size());
        JSONObject data = (JSONObject) clicked.get(0)[0];
        assertEquals("menu", data.getString("placement"));
        assertEquals(AdPage.hash(view), data.getString(LocalEventConsts.EVENT_KEY_AD_HASH));
    }

    @Test
    public void clickCheckGivesUpWithoutACookie() throws Exception {
        ad.pause();
        // Two seconds pass with no click cookie before it is set, so the check has already stopped
        // and the later cookie brings nothing.
        TestSdk.idleFor(2000);
        AdPage.click(view, new JSONObject());
        TestSdk.idleFor(2000);

        assertEquals(0, clicked.size());
    }

    @Test
    public void finishingGivesClosed() {
        ad.pause();
        ad.get().finish();
        ad.stop();
        TestSdk.idle();

        // Finishing gives one closed event. The pause before it, with no click cookie set, counts
        // as no click.
        assertEquals(1, closed.size());
        assertEquals(0, clicked.size());
    }
}
