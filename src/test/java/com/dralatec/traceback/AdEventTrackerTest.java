/*
 * Drives ad events through LocalEventManager and checks what the test event server receives: which
 * local events become posts, what data they carry, and how a click on a store link turns into an
 * install event. send() records the post count, posts the event, idles the looper and returns the
 * data of the next post, so each call expects exactly one new post. Clicks on store URLs are kept
 * in CrashReporter's credentials store with an expiry about a week ahead. storedClicks() and
 * expiryKey() find those entries by that value alone. Install attribution is triggered by bringing
 * the app back to the foreground.
 */
package com.dralatec.traceback;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.server.EventServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad events as local events, turned into tracking events at the server; install attribution.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventTrackerTest {
    /**
     * Ad types travel as their integer values, and interstitials and banners differ in how a
     * repeated display is counted.
     */
    private static final int INTERSTITIAL = Advertising.AdType.INTERSTITIAL.getValue();
    private static final int BANNER = Advertising.AdType.BANNER.getValue();


    @Rule
    public final TestSdk sdk = new TestSdk();

    private static JSONObject ad(String adHash, int adType) throws Exception {
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash).put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType);
    }

    /**
     * Posts the ad event and returns the data of the one event that then reached the server.
     */
    private JSONObject send(String name, JSONObject data) throws Exception {
        // The count is taken first, so lastData is asked for post number before + 1, the one this
        // event should produce.
        int before = sdk.server.posts().size();
        LocalEventManager.post(name, data);
        TestSdk.idle();
        return sdk.lastData(before + 1);
    }

    private String lastName() throws Exception {
        List<EventServer.Post> posts = sdk.server.posts();
        // The body's "name" is the server-side tracking name. The tests compare these names only
        // with each other, never with the local constants.
        return posts.get(posts.size() - 1).body.getString("name");
    }

    @Test
    public void everyAdEventReachesTheServerWithTouchAndScreen() throws Exception {
        // The clock moves 100 ms before the touch, and the down at (12, 134) becomes the last
        // touch that ad events carry.
        TestSdk.idleFor(100);
        long now = SystemClock.uptimeMillis();
        sdk.app.get().getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 134f, 0));
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen size in pixels is read from the same activity so that the test can check it
        // travels with the touched events.
        sdk.app.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Set<String> names = new HashSet<String>();
        String[] events = {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
                LocalEventConsts.EVENT_AD_CLOSED, LocalEventConsts.EVENT_AD_CREDITED, LocalEventConsts.EVENT_AD_REWARDED,
                LocalEventConsts.EVENT_VIDEO_STARTED, LocalEventConsts.EVENT_VIDEO_COMPLETED};
        Map<String, JSONObject> sent = new HashMap<String, JSONObject>();
        for (String event : events) {
            sent.put(event, send(event, ad("ad-1", INTERSTITIAL)));
            names.add(lastName());
        }
        // Seven local events must give seven distinct server names, so no two ad events map to one
        // tracking event.
        assertEquals(events.length, names.size());
        // Only the displayed, clicked and closed events must carry both the touch point and the
        // screen size.
        for (String touched : new String[] {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
                LocalEventConsts.EVENT_AD_CLOSED}) {
            assertTrue(TestSdk.holds(sent.get(touched), 12, 134));
            assertTrue(TestSdk.holds(sent.get(touched), metrics.widthPixels, metrics.heightPixels));
        }
        // Every event after the display must carry a non-negative value under
        // EVENT_KEY_TIME_DISPLAYED.
        for (String timed : new String[] {LocalEventConsts.EVENT_AD_CLICKED, LocalEventConsts.EVENT_AD_CLOSED,
                LocalEventConsts.EVENT_AD_REWARDED, LocalEventConsts.EVENT_VIDEO_STARTED, LocalEventConsts.EVENT_VIDEO_COMPLETED}) {
            assertTrue(sent.get(timed).getLong(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) >= 0);
        }
    }

    @Test
    public void secondClickCarriesItsNumber() throws Exception {
        send(LocalEventConsts.EVENT_AD_DISPLAYED, ad("ad-1", INTERSTITIAL));
        JSONObject first = send(LocalEventConsts.EVENT_AD_CLICKED, ad("ad-1", INTERSTITIAL));
        JSONObject second = send(LocalEventConsts.EVENT_AD_CLICKED, ad("ad-1", INTERSTITIAL));

        // The second click of the same ad must add exactly one key. The key is found by difference
        // with the first click, and its value must be the click number 2.
        assertEquals(first.length() + 1, second.length());
        for (Iterator<String> keys = second.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!first.has(key)) {
                assertEquals(2, second.getInt(key));
            }
        }
    }

    /**
     * A repeated interstitial display is posted without send(), since no new post is expected. A
     * banner displayed twice posts both times, so the server sees 1 + 2 = 3 posts.
     */
    @Test
    public void repeatedDisplayCountsOnlyForBanners() throws Exception {
        send(LocalEventConsts.EVENT_AD_DISPLAYED, ad("ad-1", INTERSTITIAL));
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, ad("ad-1", INTERSTITIAL));
        send(LocalEventConsts.EVENT_AD_DISPLAYED, ad("banner-1", BANNER));
        send(LocalEventConsts.EVENT_AD_DISPLAYED, ad("banner-1", BANNER));
        assertEquals(3, sdk.server.posts().size());
    }

    @Test
    public void closeWithoutDisplayMakesOne() throws Exception {
        send(LocalEventConsts.EVENT_AD_DISPLAYED, ad("ad-1", INTERSTITIAL));
        String displayed = lastName();

        // Closing ad-2, which was never displayed, must give two posts, a close and a display made
        // for it, so there are three posts in all with the first display.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, ad("ad-2", INTERSTITIAL));
        TestSdk.idle();
        List<EventServer.Post> posts = sdk.server.await(3);
        assertEquals(3, posts.size());
        // Both are stored within the same moment, so either may be sent first.
        Set<String> names = new HashSet<String>(List.of(posts.get(1).body.getString("name"), posts.get(2).body.getString("name")));
        assertEquals(2, names.size());
        assertTrue(names.contains(displayed));

        // The display made for the close went under that ad's hash: an ad without one still shows.
        send(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_TYPE, INTERSTITIAL));
        assertEquals(displayed, lastName());
    }

    /**
     * The stored clicks, by key: the stored entries with an expiry.
     */
    private static Map<String, String> storedClicks() throws Exception {
        // Every credentials entry is read with the pattern "*". Only entries whose JSON holds a
        // value more than six days from now count as clicks.
        Map<String, String> clicks = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : CrashReporter.getInstance().getCredentials().getEntries("*").entrySet()) {
            if (expiryKey(new JSONObject(entry.getValue())) != null) {
                clicks.put(entry.getKey(), entry.getValue());
            }
        }
        return clicks;
    }

    /**
     * The key under which a stored click keeps its expiry, a week after the click.
     */
    private static String expiryKey(JSONObject click) {
        for (Iterator<String> keys = click.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The six-day threshold accepts an expiry seven days after the click with a day of
            // slack, and it rules out past or present times such as the click time itself.
            if (click.optLong(key) > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(6)) {
                return key;
            }
        }
        return null;
    }

    private JSONObject clickOnGame() throws Exception {
        // The market URL names com.example.game, which the click data must carry under
        // EVENT_KEY_AD_PACKAGE.
        return send(LocalEventConsts.EVENT_AD_CLICKED, ad("banner-1", BANNER)
                .put(LocalEventConsts.EVENT_KEY_CLICK_URL, "market://details?id=com.example.game"));
    }

    @Test
    public void clickedPackageGivesInstalledEventOnceInstalled() throws Exception {
        JSONObject clicked = clickOnGame();
        assertEquals("com.example.game", clicked.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        // A first click must not carry a true flag. The same click made after the install must
        // carry one, as the end of this test checks.
        assertFalse(TestSdk.holds(clicked, true));
        Map<String, String> clicks = storedClicks();
        assertEquals(1, clicks.size());
        JSONObject click = new JSONObject(clicks.values().iterator().next());
        // The click time is recovered as expiry minus seven days: an expiry of T + 604800000 ms
        // gives T.
        long clickTime = click.getLong(expiryKey(click)) - TimeUnit.DAYS.toMillis(7);

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The package is installed one minute after the click, so the install event must carry
        // 60000 as the delay, either as an int or as a long.
        game.firstInstallTime = clickTime + 60000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // The test relies on the return to the foreground to check the stored clicks against the
        // installed packages.
        sdk.app.pause().stop().restart().resume();
        TestSdk.idle();

        List<EventServer.Post> posts = sdk.server.await(2);
        assertEquals(2, posts.size());
        JSONObject installed = posts.get(1).body.getJSONObject("data");
        assertEquals("com.example.game", installed.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertTrue(TestSdk.holds(installed, 60000L) || TestSdk.holds(installed, 60000));
        // The install event must consume the stored click.
        assertTrue(storedClicks().isEmpty());

        // A click on a package that is already installed must be flagged true and must not be
        // stored.
        assertTrue(TestSdk.holds(clickOnGame(), true));
        assertTrue(storedClicks().isEmpty());
    }

    @Test
    public void expiredClickIsDropped() throws Exception {
        clickOnGame();
        Map.Entry<String, String> stored = storedClicks().entrySet().iterator().next();
        JSONObject click = new JSONObject(stored.getValue());
        // Setting the expiry 1 ms in the past and writing the entry back under the same key makes
        // the stored click stale.
        click.put(expiryKey(click), System.currentTimeMillis() - 1);
        CrashReporter.getInstance().getCredentials().putKey(stored.getKey(), click.toString());

        sdk.app.pause().stop().restart().resume();
        TestSdk.idle();
        assertTrue(storedClicks().isEmpty());
        // After the wait, only the click's own post may exist, so a stale click must be dropped
        // without an install event.
        Thread.sleep(300);
        assertEquals(1, sdk.server.posts().size());
    }
}
