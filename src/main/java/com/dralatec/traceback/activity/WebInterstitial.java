/*
 * Drives a web interstitial inside a WebView and turns cookie changes into local SDK events.
 * scheduleShow has a RetryTask call loadPage, which assembles page text from decoded fragments,
 * the shared script, the ad url and adHash, passes it to loadUrl, then polls through
 * CookieCheckTask, posting the displayed event once the ad cookie appears and reloading when no
 * cookie appears. scheduleCookieCheck separately polls for a cookie whose value starts with adHash
 * and posts the clicked event with JSON read from another cookie. The fixed cookie names, the
 * cookie URL and the page fragments come from decodeString and decodeClickString over two static
 * delta tables, and adHash keeps each instance's cookie keys apart.
 */
package com.dralatec.traceback.activity;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface between a web interstitial's HTML/js and its implementation with
 * this SDK.
 */
public class WebInterstitial {

    /**
     * Non-null while a show is pending; scheduleShow refuses to start a second show while it is
     * set, and loadPage clears it. It is set and cleared under the WebInterstitial.class lock.
     */
    Attempt showTask;

    /**
     * TextUtils.isEmpty treats null and the empty string alike, so this is false for either.
     */
    protected final boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * One try run by RetryTask; returning false asks it to schedule another try, and returning
     * true ends the sequence without running onFinish.
     */
    interface Attempt {
        /**
         * @return whether the attempt succeeded and no retry is needed.
         */
        boolean attempt();
    }

    /**
     * Weak so this object does not keep the view alive; event posts pass null when no view was set
     * or the view has been collected.
     */
    private WeakReference<WebView> webViewRef;
    private String adId;
    /**
     * Suffix of this ad's cookie keys and a value written into the page; loadPage, the cookie
     * checks and the posted events all read it, so they must see the same value.
     */
    String adHash;
    String url;
    /**
     * True while a click poll is running; onActivityReady checks it so it does not rewrite the
     * cookie the poll is reading.
     */
    private boolean checkingClick;

    /**
     * With no WebView the hash falls back to a fixed decoded value, so instances built this way
     * share cookie keys until setAdHash is called.
     */
    public WebInterstitial(String adId, String url) {
        this(adId, url, null);
    }

    /**
     * Creates a WebInterstitial.
     *
     * @param adId
     *            - an ad id appended to the posted event names
     * @param url
     *            - the url embedded in the loaded page
     */
    public WebInterstitial(String adId, String url, WebView webView) {
        this.adId = adId;
        this.url = url;
        setWebView(webView);
        // Example: a view whose hashCode is 4096 gives "1000"; a negative hash code comes out as
        // eight hex digits because toHexString treats the int as unsigned.
        adHash = webView != null ? Integer.toHexString(webView.hashCode())
                : decodeString((byte) -encodedBytes[1851], (short) 1090, 696);
    }

    /**
     * Resets the ad cookie unless a click check is in progress.
     */
    protected void onActivityReady(Activity activity) {
        // Writes the same base cookie that cookieStartsWith reads and clearAdCookie writes, so
        // during a click poll the reset is skipped to keep the value the poll is waiting for.
        if (!checkingClick) {
            writeCookie(decodeString((byte) encodedBytes[25], (short) 1085, 691));
        }
    }

    /**
     * Marks the URL stage for this ad: the name is the URL prefix plus adHash, and writeCookie
     * appends the fixed value suffix.
     */
    protected static void setUrlCookie(final String adHash) {
        writeCookie(prefixUrlKey(adHash));
    }

    /**
     * Marks the ad stage for this ad: the name is the ad prefix plus adHash. CookieCheckTask sets
     * this key and, two seconds later, the URL key.
     */
    protected static void setAdCookie(String adHash) {
        writeCookie(prefixAdKey(adHash));
    }

    /**
     * Same write as onActivityReady but without the checkingClick test; the click poll calls it
     * right after reporting a click.
     */
    protected static void clearAdCookie() {
        writeCookie(decodeString((byte) encodedBytes[25], (short) 1085, 691));
    }

    /**
     * True only when the cookie's value equals a fixed decoded string; a missing cookie makes
     * readCookie return null, and equals(null) is false.
     */
    static boolean isUrlCookieSet(String adHash) {
        return decodeString((byte) encodedBytes[0], (short) 1090, 696).equals(readCookie(prefixUrlKey(adHash)));
    }

    /**
     * Same test against the ad-stage key; CookieCheckTask checks this one before the URL-stage
     * key.
     */
    static boolean isAdCookieSet(String adHash) {
        return decodeString((byte) encodedBytes[0], (short) 1090, 696).equals(readCookie(prefixAdKey(adHash)));
    }

    /**
     * Returns the value of the named cookie from the cookie string for a fixed decoded URL, or
     * null when that URL has no cookies or the key does not appear.
     */
    static String readCookie(String key) {
        String val = null;

        CookieManager cookieManager = CookieManager.getInstance();
        // The same three decoder arguments are derived in storeCookie, so reads and writes address
        // the same cookie URL.
        byte urlKey = (byte) encodedBytes[605];
        short urlStart = (short) (urlKey | 0xaea);
        String cookies = cookieManager.getCookie(
                decodeString(urlKey, urlStart, (short) (urlStart & 0x7a3)));

        if (cookies != null) {
            // Searches for the key followed by a one-character separator (decoder key 696 gives
            // 697 - 696 = 1 character); indexOf takes the first match in the whole string.
            int i = cookies.indexOf(key + decodeString((byte) encodedBytes[311], (short) 1164, 696));
            if (i >= 0) {
                // The value starts right after the key and its one-character separator, hence
                // key.length() + 1, and runs to the next one-character delimiter, trimmed.
                // Example: a 10-character key found at i = 4 puts the value's start at index 15.
                val = cookies
                        .substring(i + key.length() + 1)
                        .split(decodeString((byte) encodedBytes[277], (short) 1164, 696))[0]
                        .trim();
            }
        }

        return val;
    }

    /**
     * True when the base cookie's value, up to its first one-character delimiter, starts with
     * adHash; the click poll treats this as the sign of a click.
     */
    static boolean cookieStartsWith(String adHash) {
        boolean startsWith = false;
        String cookie = readCookie(decodeString((byte) encodedBytes[25], (short) 1085, 691));
        // Works as a null check: a null cookie maps to 34, which matches no case, so the result
        // stays false.
        switch (cookie == null ? 34 : 46) {
        case 46:
            startsWith = cookie.split(decodeString((byte) encodedBytes[757], (short) 1073, 696))[0].startsWith(adHash);
        }

        return startsWith;
    }

    /**
     * Appends a fixed 47-character decoded suffix (697 - 650) to the given name before storing, so
     * every write through here carries that same suffix.
     */
    private static void writeCookie(String whichCookie) {
        storeCookie(whichCookie
                + decodeString((byte) encodedBytes[311], (short) (encodedBytes[311] | 0x4bc), 650));
    }

    /**
     * Sets the cookie on the same decoded URL that readCookie queries, through the process-wide
     * CookieManager instance.
     */
    private static void storeCookie(String newCookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        byte urlKey = (byte) encodedBytes[605];
        short urlStart = (short) (urlKey | 0xaea);
        cookieManager.setCookie(
                decodeString(urlKey, urlStart, (short) (urlStart & 0x7a3)),
                newCookie);
    }

    /**
     * Seven-character decoded prefix (697 - 690) followed by adHash, giving each ad its own
     * URL-stage key.
     */
    private static String prefixUrlKey(String adHash) {
        return decodeString((byte) encodedBytes[25], (short) 1405, 690) + adHash;
    }

    /**
     * Seven-character prefix decoded from another table position, followed by adHash, for the
     * ad-stage key.
     */
    private static String prefixAdKey(String adHash) {
        return decodeString((byte) encodedBytes[25], (short) (encodedBytes[25] | 0xb31), 690) + adHash;
    }

    /**
     * Polls every 50 ms for a cookie that begins with this ad's hash and reports a click once it
     * appears. 20 retries mean 21 tries over about one second before onFinish clears
     * checkingClick.
     */
    protected void scheduleCookieCheck(String clickUrl) {
        final WebInterstitial owner = this;
        Attempt checkTask = new Attempt() {
            public boolean attempt() {
                boolean shouldStop = false;
                // Locking the instance keeps a try and onFinish from changing checkingClick at the
                // same time.
                synchronized (owner) {
                    // Set on every try, so checkingClick stays true between tries until success
                    // or onFinish.
                    checkingClick = true;
                    // No cookie starting with adHash yet: returning false makes RetryTask try
                    // again 50 ms later.
                    if (!cookieStartsWith(owner.adHash)) {
                        return shouldStop;
                    }
                    JSONObject userInfo = new JSONObject();
                    try {
                        // Reads a second cookie whose name comes from decodeClickString; the text
                        // after its one-character marker (key 26 gives 27 - 26 = 1 character) is
                        // URL-decoded and parsed as JSON.
                        String cookie = readCookie(decodeClickString(
                                (byte) clickBytes[4],
                                (byte) (clickBytes[20] - 1),
                                (byte) -clickBytes[29]));
                        // If that cookie is missing, cookie is null and contains throws
                        // NullPointerException, which the catch below turns into a log entry.
                        if (cookie.contains(decodeClickString((byte) clickBytes[4],
                                (byte) -clickBytes[8], 26))) {
                            // Takes everything after the first marker; the + 1 skips the
                            // one-character marker itself.
                            String encoded = cookie.substring(cookie
                                    .indexOf(decodeClickString((byte) clickBytes[4],
                                            (byte) -clickBytes[8], 26)) + 1);
                            // The charset name passed to URLDecoder is decoded too: with clickSeed
                            // 32, charsetBase is 32 | 0xe = 46, charsetKey is 30 and the key is 30
                            // & 0x77 = 22, so the name has 27 - 22 = 5 characters.
                            byte charsetBase = (byte) (clickSeed | 0xe);
                            byte charsetKey = (byte) (clickSeed - 2);
                            String decoded = URLDecoder
                                    .decode(encoded,
                                            decodeClickString(charsetBase,
                                                    charsetKey,
                                                    (byte) (charsetKey & 0x77)));
                            // An empty decoded string leaves userInfo as the empty object created
                            // above.
                            if (!TextUtils.isEmpty(decoded)) {
                                userInfo = new JSONObject(decoded);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a null cookie, an unsupported charset or malformed
                        // JSON, is only logged; userInfo stays the empty object because it is
                        // replaced only after a successful parse, and the click is still reported
                        // below.
                        byte messageBase = (byte) -clickBytes[20];
                        LogUtils.LogError(decodeClickString((byte) (clickBytes[26] + 1),
                                (byte) clickSeed, (byte) clickBytes[5]),
                                decodeClickString(messageBase,
                                        (byte) (messageBase & 0x2e),
                                        (byte) (clickBytes[20] - 1))
                                        + e.getLocalizedMessage());
                    }

                    // Reports the click, then rewrites the base cookie that cookieStartsWith
                    // reads, then ends the poll by clearing the flag and returning true.
                    owner.onClicked(userInfo);
                    clearAdCookie();
                    checkingClick = false;
                    shouldStop = true;
                }
                return shouldStop;
            }
        };
        // Runs only after all 21 tries fail, so checkingClick does not stay true.
        Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                synchronized (owner) {
                    checkingClick = false;
                }
            }
        };
        final int maxTries = 20, millis = 50;

        // The first try runs synchronously on the calling thread and later tries come through a
        // new Handler, so this must be called on a thread that has a Looper.
        new RetryTask(owner, checkTask, maxTries, millis, onFinish).run();
    }

    /**
     * Returns true by default so the displayed event is posted; a subclass returning false makes
     * CookieCheckTask skip the event while still updating the cookies.
     */
    protected boolean canShow() {
        return true;
    }

    /**
     * Posts the displayed event with an empty payload, which addAdHash fills with adHash.
     */
    protected void onDisplayed() {
        postDisplayed(new JSONObject());
    }

    /**
     * Logs the payload, then posts EVENT_INTERSTITIAL_DISPLAYED joined to adId by a one-character
     * separator, with adHash added to userInfo and the WebView if it is still reachable.
     */
    protected final void postDisplayed(JSONObject userInfo) {
        LogUtils.LogDebug(
                decodeString((byte) encodedBytes[731], (short) 621, 675),
                decodeString((byte) encodedBytes[294], (short) 2836, 683)
                        + userInfo);

        LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED
                + decodeString((byte) encodedBytes[713], (short) 1164, 696)
                + adId, addAdHash(userInfo), webViewRef == null ? null
                : webViewRef.get());
    }

    /**
     * Click report without a callback; the cookie poll uses this path.
     */
    protected final void onClicked(JSONObject userInfo) {
        postClicked(userInfo, null);
    }

    /**
     * Same pattern as postDisplayed for EVENT_INTERSTITIAL_CLICKED, also handing callback on to
     * LocalEventManager.post.
     */
    protected final void postClicked(JSONObject userInfo, ClickCallback callback) {
        LogUtils.LogDebug(decodeString((byte) encodedBytes[731], (short) 621, 675),
                decodeString((byte) encodedBytes[294], (short) 2473, 685)
                        + userInfo);

        LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED
                + decodeString((byte) encodedBytes[713], (short) 1164, 696)
                + adId, addAdHash(userInfo), webViewRef == null ? null
                : webViewRef.get(), callback);
    }

    /**
     * Posts EVENT_INTERSTITIAL_CLOSED for this adId with a payload holding only adHash.
     */
    protected void onClosed() {
        LogUtils.LogDebug(
                decodeString((byte) encodedBytes[731], (short) 621, 675),
                decodeString((byte) encodedBytes[294], (short) 706, 688));

        LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED
                + decodeString((byte) encodedBytes[713], (short) 1164, 696)
                + adId, addAdHash(new JSONObject()), webViewRef == null ? null
                : webViewRef.get());
    }

    /**
     * A null view clears the reference; adHash is left unchanged either way.
     */
    protected void setWebView(WebView webView) {
        this.webViewRef = webView != null ? new WeakReference<WebView>(webView)
                : null;
    }

    /**
     * Replaces the suffix of this ad's cookie keys and page values; a change after loadPage has
     * run makes later checks look for keys other than those written into the loaded page.
     */
    protected final void setAdHash(String hash) {
        this.adHash = hash;
    }

    /**
     * Adds adHash to the given object in place and returns that same object; on JSONException the
     * error is logged and the object goes out without the hash.
     */
    private JSONObject addAdHash(JSONObject userInfo) {
        try {
            userInfo.put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeString((byte) encodedBytes[731], (short) 621, 675),
                    decodeString((byte) encodedBytes[490], (short) 784, 653)
                            + e.getLocalizedMessage());
        }

        return userInfo;
    }

    /**
     * Returns false by default, so loadPage always builds and loads the page; a subclass returning
     * true makes loadPage do nothing.
     */
    protected boolean isReady() {
        return false;
    }

    /**
     * Builds a string of 697 - key characters. The first is 125 - offset, and each next one adds
     * the next table byte, starting at encodedBytes[length + 5]. Example: key 695 and length 1164
     * give two characters, 125 - offset and that value plus encodedBytes[1169]; key 696 gives one
     * character and reads no table byte.
     */
    private static String decodeString(short offset, short length, int key) {
        byte[] encodedBytes = WebInterstitial.encodedBytes;
        int current = 125 - offset;
        int size = 697 - key;

        byte[] buf = new byte[size];
        int last = size - 1;
        int ix = 0;
        int pos = length + 4;

        while (true) {
            buf[ix] = (byte) current;
            int next = ix + 1;

            if (ix == last) {
                // String(byte[], int) with a high byte of 0 maps each byte to a char from 0 to
                // 255; intern returns the shared instance, so decoding the same arguments twice
                // yields the same object.
                return new String(buf, 0).intern();
            }
            pos++;
            current += encodedBytes[pos];
            ix = next;
        }
    }

    // decoder for the strings used by the click check
    private static String decodeClickString(int offset, byte base, int key) {
        // Same scheme over clickBytes: 27 - key characters, the first 115 - base, each next one
        // adding clickBytes[pos] - 5, starting at clickBytes[offset + 5]. Example: key 26 gives
        // one character and reads no table byte.
        int current = 115 - base;
        int pos = offset + 4;
        byte[] bytes = clickBytes;
        int size = 27 - key;
        byte[] buf = new byte[size];
        int ix = 0;

        while (true) {
            buf[ix] = (byte) current;
            ix++;
            pos++;
            if (ix == size) {
                break;
            }
            current = current + bytes[pos] - 5;
        }

        return new String(buf, 0).intern();
    }

    /**
     * Delta table read only by decodeClickString.
     */
    private static final byte[] clickBytes = { 38, -92, -31, 94, 50, 5, 2, 8, -77, 76, 3, 20, 5, -6, 10, -2,
            -66, 72, 17, 5, 1, 3, 1, -64, 73, 2, 24, -14, -34, -21, 1, 5, 3, 4, -6, -28, 60, 19, 2, -7, 24, 1,
            23, -38, 34, 15, 6, -10, 14, -4, 18, 4, -9, -20, 16, 6, -13, 6, 3, 5 };

    /**
     * Feeds the charset arguments in scheduleCookieCheck: 32 | 0xe = 46 and 32 - 2 = 30.
     */
    private static int clickSeed = 32;

    /**
     * Delta table for decodeString; the fixed cookie names outside the click poll, the cookie URL,
     * the log text and the page fragments are all derived from it.
     */
    static final byte[] encodedBytes = new byte[] { 76, -95, 55, -50, 1, -18, 4, -5, 1, -14, 5, -10, 11, 8, -73, 51, 3, 0, -31, 49, -17, 9, 6,
            -40, 29, 10, 1, -15, 9, -9, 13, -74, -1, 59, 3, 1, 9, 3, -13, 16, -7, -2, 3, -14, 3, -61, 5, -12, 70, 15,
            -7, -11, 17, -11, 6, -1, -70, 61, -60, -9, 91, -91, 0, 73, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 83, 1,
            -18, -1, 0, 2, -67, 1, 28, 0, -29, 7, 78, -7, -10, 1, 1, 3, 5, -9, -1, -61, -7, 6, 0, -6, 83, 1, -18, -1, 0,
            2, -67, 29, 0, -29, 1, 15, -7, -9, 91, -91, 0, 0, 0, 0, 84, -18, -31, 41, -3, -6, 8, -67, 1, 18, -27, 0, 93,
            0, -84, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 17, -9, 10, -11, -9, 14, -4, 5, -64, 58, 12, -7, -1,
            0, 0, 0, 82, -13, 15, 1, -3, -4, -51, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6,
            -50, 55, -48, 27, -60, -1, 76, 1, -18, 4, -5, 0, -58, 2, 5, 65, -1, -2, 3, -14, 3, -68, 29, -29, 70, 15, -7,
            -11, 17, -11, 6, -1, -70, 1, -9, 91, -91, 0, 68, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8,
            -8, 9, 6, -50, 55, -48, 27, -60, -1, 76, 1, -18, 4, -5, 0, -58, 2, 5, 53, 12, -1, 6, -15, 9, 6, -29, 18, 5,
            -10, 11, 8, -73, 66, -1, 4, 1, -39, 24, 14, 0, -18, 6, -2, -61, -1, -7, 91, -91, 0, 60, -58, 63, -5, -58,
            -2, 26, -26, 60, -58, 63, -5, -58, 10, -12, 60, -58, 64, -6, -58, -2, 26, -26, 60, -58, 81, 1, -18, 1, -2,
            1, -34, 7, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -50, 55, -48, 27, -60, -1,
            76, 1, -18, 4, -5, 0, -58, 2, 5, 53, 12, -1, 6, -15, 9, 6, -29, 18, 5, -10, 11, 8, -73, 66, -1, 4, 1, -39,
            24, 14, 0, -18, 6, -2, -21, 17, -82, 83, 1, -18, 19, 0, -85, 29, -29, 7, 65, 12, 0, -4, 3, -57, -11, 0, 50,
            18, 0, -14, 15, -1, -69, 69, -4, 0, -2, -63, 62, -11, -50, 51, -1, 17, -9, 10, -11, -9, 14, -4, 5, -64, 58,
            12, -7, -1, -69, 20, -27, 86, -21, 17, -82, 83, 1, -18, 19, -6, -79, 29, -29, 68, 11, -12, 18, -8, -8, 9, 6,
            -70, 53, 15, -13, -4, 19, -15, -32, 39, -7, 8, -8, 9, 6, -76, -1, 66, -3, 12, -17, 12, -8, -62, 2, 18, -27,
            83, 1, -18, 19, -6, -65, 56, 12, -17, 12, -8, -35, 45, 3, -14, 1, 13, -53, -13, 11, -27, 83, 1, -18, 19, -6,
            -65, 73, -14, -5, 16, -12, -43, -22, 9, -9, 20, -27, 83, 1, -18, 19, -6, -65, 58, -3, 4, -2, 1, 12, -55,
            -22, 9, -9, 20, -27, 83, 1, -18, 19, -6, -65, 59, -5, -39, -22, 76, 1, -18, 4, -5, 0, -58, 20, -27, 83, 1,
            -18, 19, -6, -65, 69, -14, 15, -51, 51, 0, -2, -9, -7, 19, -1, -15, -61, -1, 76, -1, -15, -60, 5, -12, 83,
            1, -18, 19, 0, -76, 18, -27, 68, 11, -12, 18, -8, -8, 9, 6, -70, 52, 13, -11, 21, -75, 51, 15, 0, -11, 9,
            -10, -33, 37, 1, 3, -8, -60, 75, 1, -18, 19, -6, -70, 18, -4, 0, -2, -1, -11, -33, 55, 14, -3, -12, 19, -4,
            18, -43, 29, 10, 1, -15, 9, -9, 13, 1, -18, -1, 0, 2, -67, 29, -29, 1, 15, 11, 60, -14, 5, -10, 11, 8, -73,
            69, -14, 15, -32, 21, 4, -8, 10, 6, -1, -76, -8, 70, 15, -7, -11, 17, -11, 6, -1, -70, 1, -9, 91, -91, 83,
            1, -18, -1, 0, 2, -67, 29, -29, 1, 16, 10, -27, 93, -81, -12, 21, -5, 0, -7, 18, 35, -68, 67, 9, 3, 4, -14,
            -1, 0, 0, 0, 0, 0, 93, 26, -26, 84, -19, 6, -31, 42, -13, 1, -70, 93, -84, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 83, 1, -18, 18, 0, -84, 29, -29, 87, -14, 5, -10, 11, 8, -73, 69, -14, 15, -32, 21, 4, -8, 10, 6, -1,
            -76, -8, 70, 15, -7, -11, 17, -11, 6, -1, -70, 1, -9, 91, -91, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11,
            5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9, -4, -1, -78, 87, -14, 11, -12, -72, 87, -18, -3, -12, 19, -4, 18,
            -47, 25, 18, -11, -46, -26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 93, -81, -12, 17, -1, 0, 0, -7, 18, -3, -70, 8,
            60, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -50, 55, -48, 27, -60, -1, 76, 1,
            -18, 4, -5, 0, -58, 2, -9, 1, 28, -29, 78, 7, -9, 0, -67, -9, 91, -91, 0, 68, 11, -12, 18, -8, -8, 9, 6,
            -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -50, 55, -48, 27, -60, -1, 76, 1, -18, 4, -5, 0, -58, 2, 5, 53,
            12, -1, 6, -15, 9, 6, -29, 18, 5, -10, 11, 8, -73, 66, -1, 4, 1, -39, 24, 14, 0, -18, 6, -2, -61, -1, -7,
            91, -91, 0, 60, -58, 63, -5, -58, -2, 26, -26, 60, -58, 63, -5, -58, 10, -12, 60, -58, 64, -6, -58, -2, 26,
            -26, 60, -58, 81, 1, -18, 1, -2, 2, -35, 1, -18, 1, -2, 0, -36, -21, 17, -82, 83, 1, -18, -1, 0, 0, -65, 29,
            -29, 1, 15, 11, -27, 86, -21, 17, -82, 83, 1, -18, -1, 0, 1, -39, -7, 11, -11, 83, 1, -18, 2, 16, -84, 11,
            -11, 7, 53, -58, -2, 93, -93, 7, 5, -12, 7, 65, 12, 0, -4, 3, -57, -11, 0, 50, 18, 0, -14, 15, -1, -69, 69,
            -4, 0, -2, -63, 62, -11, -58, 2, 18, 66, 17, -21, 11, -68, -6, -27, 80, -15, 19, -12, -43, -14, 1, -18, 1,
            -2, 0, -66, 0, 93, -81, -12, 0, 65, -21, 29, 10, 1, -25, 14, -12, -47, 51, 3, 0, -31, 49, -17, 9, 6, -40,
            29, 10, 1, -15, 9, -9, 13, -74, -1, 60, 9, -3, -6, 8, -68, 5, -12, 70, 15, -7, -11, 17, -11, 6, -1, -70, 57,
            -56, -9, 91, -1, 17, -9, 10, -11, -9, 14, -4, 5, -15, 5, 1, -3, 19, -14, -57, 58, 12, -7, -1, -58, -2, 26,
            -26, 60, -58, -27, -3, -70, 8, 60, 11, -12, 18, -8, -8, 9, 6, -70, 52, 13, -11, 21, -89, 1, 28, -29, 78, 7,
            -9, 0, -76, 6, 0, -6, 68, 11, -12, 18, -8, -8, 9, 6, -70, 52, 13, -11, 21, -75, 59, 5, 0, -9, 13, -42, 12,
            -7, -1, -44, 1, 28, 0, -29, 7, 0, 2, -9, 91, -91, 0, 0, 93, 2, 18, -12, 43, -58, -2, 93, -93, 7, 5, -12, 7,
            65, 12, 0, -4, 3, -57, -11, 0, 50, 18, 0, -14, 15, -1, -69, 69, -4, 0, -2, -63, 62, -11, -58, 2, 18, 66,
            -66, 0, -2, 42, 19, -8, -7, 9, -13, 14, -54, 23, 20, 13, -73, -12, 16, 1, -17, 42, 23, 13, -78, 17, 8, -2,
            -7, -16, 16, 0, 10, -10, 0, 10, -10, 1, -17, 39, 6, 7, -25, -27, 80, -15, 19, -12, -43, -14, -1, -7, 91,
            -91, 0, 60, -58, -12, 43, -58, -2, 93, -93, 7, 5, -12, 7, 65, 12, 0, -4, 3, -57, -11, 0, 50, 18, 0, -14, 15,
            -1, -69, 69, -4, 0, -2, -63, 62, -11, -58, 2, 18, -27, 0, 0, 83, 1, -18, -1, 0, 1, -66, 29, -29, 1, 15, 11,
            66, -66, 76, -19, 6, -57, 66, -15, 17, -13, 9, 6, -47, 39, -7, 8, -8, 9, 6, -75, 18, 0, 0, 0, 0, 0, 1, -18,
            1, -2, 2, -35, -93, 69, 7, 7, -14, -69, 73, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, -58, -2, 93, -93, 7, 5,
            -12, 7, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 83, 1, -18, -1, 0, 0, -65, 29, 0, 0, -29, 7, 78, -7, -10,
            1, 1, 3, 5, -9, -1, -61, 2, -9, 91, -91, 0, -21, 17, -82, 83, 1, -18, 4, -5, 1, -66, 29, -29, 70, 15, -7,
            -11, 17, -11, 6, -1, -70, 76, -19, 6, -62, -9, 91, -91, 0, 73, -3, -70, 8, -7, 83, -19, 6, -62, -9, 91, -91,
            0, 0, 0, 82, -13, 15, 1, -3, -4, -51, -27, 0, 93, -93, 0, 73, -3, -70, 8, 76, -19, 6, -57, 70, -19, 6, -25,
            19, 12, -8, -69, 29, 0, 0, -29, 7, 26, -26, 2, -9, 91, -91, 0, 0, 0, 73, -3, -70, 8, 76, -19, 6, -57, 58,
            10, -13, 1, -61, -9, 91, -91, 0, 0, 0, 0, 0, 86, -21, 17, -82, 84, -19, 6, -31, 42, -13, 1, -70, 29, -29,
            68, 1, -2, 12, -11, 1, -16, -3, -9, -6, 44, -2, 3, -1, -1, -9, 9, 6, -76, 60, 1, -2, 12, -11, 1, -16, -3,
            -9, -6, 44, -2, 3, -1, -1, -9, 9, 6, -76, 76, -19, 6, -57, 58, 10, -13, 1, -61, 0, 18, -27, 0, 0, 0, 0, 0,
            73, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 84, -18, -31, 41, -3, -6, 8, -22, 29, -6, -76, 29, 0, 0, -29,
            7, 76, 1, -2, -9, 5, -7, -64, 2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 84, -18, -31, 41, -3, -6, 8, -22, 29, -6,
            -76, 29, -29, 59, 25, -18, -31, 41, -3, -6, 8, -22, 29, -6, -15, -34, -27, 0, 0, 0, 0, 0, 93, -93, 0, 0, 0,
            0, 0, 73, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 84, -18, -25, 37, -8, 9, -26, 29, -6, -76, 29, 0, 0, -29,
            7, 76, 1, -2, -9, 5, -7, -64, 2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 84, -18, -25, 37, -8, 9, -26, 29, -6,
            -76, 29, -29, 59, 25, -18, -25, 37, -8, 9, -26, 29, -6, -15, -34, -27, 0, 0, 0, 0, 0, 93, -93, 0, 0, 0, 0,
            0, 73, -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 84, -18, -25, 37, -8, 9, -26, 29, -6, -76, 29, 0, 0, -29, 7,
            72, -13, 8, -5, -2, 17, -77, 2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 70, 9, 3, -82, 8, 78, -21, 17, -82, 73,
            -73, 29, -29, 16, 11, -27, 73, -73, 28, -28, 84, -18, -25, 37, -8, 9, -26, 29, -6, -62, 62, -7, 9, -7, 13,
            -12, -45, -27, 73, -62, 0, -2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 73, -3, -70, 8, 76, -19, 6, -31, 42,
            -13, 1, -56, 59, 5, -10, 1, 19, -41, 23, -62, 76, -18, -25, 37, -8, 9, -26, 29, -6, -17, 14, -12, -52, -9,
            29, 0, -29, 16, -7, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 82, -13, 15, 1, -3, -4, -51, -27, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 93, -93, 0, 0, 0, 0, 0, 0, 0, 93, -93, 0, 0, 0, 0, 0, 93, -93, 0, 0, 0, 0, 0, 73, -3, -70,
            8, 76, 5, -9, -11, 10, -9, -70, 84, -18, -31, 41, -3, -6, 8, -22, 29, -6, -76, 29, 0, 0, -29, 7, 72, -13, 8,
            -5, -2, 17, -77, 2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 70, 9, 3, -82, 8, 78, -21, 17, -82, 73, -73, 29, -29,
            16, 11, -27, 73, -73, 28, -28, 84, -18, -31, 41, -3, -6, 8, -22, 29, -6, -62, 62, -7, 9, -7, 13, -12, -45,
            -27, 73, -62, 0, -2, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 73, -3, -70, 8, 76, -19, 6, -31, 42, -13, 1,
            -56, 59, 5, -10, 1, 19, -41, 23, -62, 76, -18, -31, 41, -3, -6, 8, -22, 29, -6, -17, 14, -12, -52, -9, 29,
            0, -29, 16, -7, -9, 91, -91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 84, -18, -31, 41, -3, -6, 8, -67, 83, -91, 1,
            28, 0, -29, 7, 78, -7, -10, 1, 1, 3, 5, -9, -1, -61, 2, -9, 91, 0, 0, 0, 93, -58, 10, -12, 60, -58, -9, 21,
            -21, 18, -16, 15, -9, 7, 4, -58, 9, 3, -82, 8, 78, -21, 17, -82, 73, -73, 29, -29, 16, 11, -27, 73, -73, 28,
            -28, 65, -21, 29, 10, 1, -70, 62, -7, 9, -7, 13, -12, -45, -27, 73, -62, 0, -2, -9, 91, -21, 17, -82, 65,
            -21, 29, 10, 1, -84, 29, -29, 68, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -1,
            -49, 55, -37, 13, 6, -25, 19, 12, -8, -61, -1, 26, -26, 2, 18, 1, -18, -1, 0, 1, -14, 5, -10, 11, 8, -73,
            51, 3, 0, -31, 49, -17, 9, 6, -40, 29, 10, 1, -15, 9, -9, 13, -74, -1, 59, 10, 9, -3, -75, 5, -12, 70, 15,
            -7, -11, 17, -11, 6, -1, -70, 61, -60, -9, 91, -91, 0, 73, -3, -70, 8, 60, 11, -12, 18, -8, -8, 9, 6, -70,
            51, 2, 17, -11, 13, -17, -32, 39, -7, 8, -8, 9, 6, -70, 70, -19, 6, -25, 19, 12, -8, -69, 29, 0, 0, -29, 7,
            34, -3, 12, -17, 12, -8, -30, 2, -9, 91, -91, 0, 0, 0, 83, 1, -18, -1, 0, 2, -67, 29, -29, 1, 15, 11, 60,
            -14, 5, -10, 11, 8, -73, 69, -14, 15, -32, 21, 4, -8, 10, 6, -1, -76, -8, 70, 15, -7, -11, 17, -11, 6, -1,
            -70, 1, -9, 91, -91, 83, 1, -18, -1, 0, 2, -67, 29, -29, 1, 16, 10, -27, 93, -81, -12, 21, -5, 0, -7, 18,
            -27, 0, 93, -93, 93, -81, -12, 1, 15, -7, 18, 18, 35, -68, 67, 9, -3, -6, 8, -6, -1, -42, -26, 0, 0, 0, -21,
            17, -82, 83, 1, -18, 18, 0, -57, 59, -21, 17, -82, 84, -18, -31, 41, -3, -6, 8, -75, 29, -29, 70, 15, -7,
            -11, 17, -11, 6, -1, -70, 75, 1, -18, 2, 16, -75, -9, 91, -91, 0, 0, 73, -3, -70, 8, 76, 5, -9, -11, 10, -9,
            -62, 75, 1, -18, 2, 16, -75, -9, 29, 0, 0, -29, 7, 72, -13, 8, -5, -2, 17, -77, 2, -9, 91, -91, 0, 0, 0, 0,
            83, 1, -18, 2, 16, -84, 29, -29, 7, -1, 1, -7, 11, -11, 69, 9, -11, 12, -11, 1, -16, -3, -9, -6, 44, -2, 3,
            -1, -1, -9, 9, 6, -76, 34, 9, -4, -1, -32, 69, 1, -2, -9, 5, -7, 2, -3, 19, -81, 75, 1, -18, 2, 16, -75, 0,
            18, -27, 0, 93, -93, 69, 7, 7, -14, -69, 91, -91, 0, 0, 0, 0, 83, 1, -18, 2, 16, -84, 29, -29, 7, 0, 20,
            -27, 0, 0, 93, -93, 0, 0, 73, -3, -70, 8, 75, 1, -18, 18, 0, -75, -9, 91, -91, 0, 0, 0, 87, -14, 5, -10, 11,
            8, -73, 53, 9, -7, -4, 17, -30, 21, 4, -8, 10, 6, -1, -76, 75, 1, -18, 18, 0, -75, 18, -27, 0, 93, -93, 0,
            83, 1, -18, -1, 0, 2, -67, 29, -29, 1, 16, 10, -27, 0, 68, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47,
            39, -7, 8, -8, 9, 6, -50, 55, -48, 27, -60, -1, 76, 1, -18, 4, -5, 0, -58, 2, 5, 53, 12, -1, 6, -15, 9, 6,
            -29, 18, 5, -10, 11, 8, -73, 66, -1, 4, 1, -39, 24, 14, 0, -18, 6, -2, -61, -1, -7, 91, -91, 60, -58, 63,
            -5, -58, -2, 26, -26, 60, -58, 63, -5, -58, 10, -12, 60, -58, 64, -6, -58, -2, 26, -26, 60, -58, 81, 1, -18,
            1, -2, 0, -36, 12, 0, -4, 3, -57, -11, 0, 50, 18, 0, -14, 15, -1, -69, 69, -4, 0, -2, -63, 62, -11, 35, -68,
            68, 5, 10, -3, -4, -11, 24, -20, -1, -42, -26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 82, -13, 15, 1, -3, -4, -51,
            0, 0, 0, 0, 0, 0, 0, 93, 1, -18, 1, -2, 1, -34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 93, 16, 57, -51, 70, -19, 17,
            -11, -2, 15, -75, 18 };

    /**
     * Used in a few decoder arguments: seed + 1 = 158 in script, and seed & 0x3f0 = 144 and seed |
     * 0x200 = 669 in loadPage, the last giving 697 - 669 = 28 characters.
     */
    static int seed = 157;

    /**
     * Built once during class initialization from decoded fragments and EVENT_KEY_CLICK_URL; it
     * must stay declared after encodedBytes and seed, because static initializers run in source
     * order and decodeString would otherwise read a null table and a zero seed.
     */
    final static String script = decodeString((byte) encodedBytes[85], (short) 1473,
            (short) encodedBytes[17])
            + LocalEventConsts.EVENT_KEY_CLICK_URL
            + decodeString((byte) encodedBytes[132], (short) 720, 683)
            + decodeString((byte) encodedBytes[132], (short) (encodedBytes[132] | 0x280),
                    (short) ((short) (encodedBytes[132] | 0x280) & 0xfa7))
            + decodeString((byte) encodedBytes[132], (short) 131, 683)
            + decodeString((byte) encodedBytes[827], (short) 322, 638)
            + decodeString((byte) -encodedBytes[393], (short) 1322, 689)
            + decodeString((byte) encodedBytes[82], (short) 2291, 696)
            + decodeString((byte) -encodedBytes[613], (short) 1164, 690)
            + decodeString((byte) encodedBytes[194], (short) 2206, 696)
            + decodeString((byte) -encodedBytes[613], (short) 2191, 691)
            + decodeString((byte) encodedBytes[194], (short) 2206, 696)
            + decodeString((byte) -encodedBytes[613], (short) 1164, 690)
            + decodeString((byte) encodedBytes[25], (short) 1085, 691)
            + decodeString((byte) -encodedBytes[613], (short) 1428, 688)
            + decodeString((byte) encodedBytes[605], (short) (encodedBytes[605] | 0xaea),
                    (short) ((short) (encodedBytes[605] | 0xaea) & 0x7a3))
            + decodeString((byte) encodedBytes[438], (short) 1236, 694)
            + decodeString((byte) encodedBytes[132], (short) 827, 676)
            + decodeString((byte) encodedBytes[132], (short) 2849, 678)
            + decodeString((byte) encodedBytes[132], (short) 2881, 686)
            + decodeString((byte) encodedBytes[132], (short) 2867, 688)
            + decodeString((byte) encodedBytes[132], (short) 714, 690)
            + decodeString((byte) encodedBytes[132], (short) 1400, 691)
            + decodeString((byte) encodedBytes[25], (short) 642, 632)
            + decodeString((byte) encodedBytes[132], (short) 2187, 692)
            + decodeString((byte) encodedBytes[132], (short) (seed + 1), 686)
            + decodeString((byte) encodedBytes[132], (short) 1234, 694)
            + decodeString((byte) encodedBytes[132], (short) 1275, 695)
            + decodeString((byte) encodedBytes[25], (short) encodedBytes[32],
                    (short) (encodedBytes[32] & 0x2b3))
            + decodeString((byte) -encodedBytes[393], (short) 1381, 677)
            + decodeString((byte) encodedBytes[17], (short) (encodedBytes[17] | 0x442), 695)
            + decodeString((byte) encodedBytes[85], (short) 2245, 650)
            + decodeString((byte) encodedBytes[1290], (short) 2206, 657)
            + decodeString((byte) encodedBytes[132], (short) 1095, 647)
            + decodeString((byte) encodedBytes[132], (short) 2484, 693)
            + decodeString((byte) encodedBytes[25], (short) encodedBytes[32],
                    (short) (encodedBytes[32] & 0x2b3))
            + decodeString((byte) -encodedBytes[393], (short) 2892, 686)
            + decodeString((byte) encodedBytes[132], (short) 1091, 692)
            + decodeString((byte) (encodedBytes[132] - 1), (short) 2891, 695)
            + decodeString((byte) encodedBytes[120], (short) 2472, 695)
            + decodeString((byte) encodedBytes[17], (short) (encodedBytes[17] | 0xb4b), 696);

    /**
     * Starts one page load for this ad unless a show is already pending.
     */
    protected void scheduleShow(final WebView webView) {
        // setAcceptThirdPartyCookies exists only from API 21, so on older versions the call is
        // skipped and the WebView keeps its default cookie setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The pending test and the assignment happen together under the class lock, so two
        // concurrent calls cannot both create a showTask.
        synchronized (WebInterstitial.class) {
            if (showTask != null) {
                return;
            }

            final WebInterstitial owner = this;
            // Always reports success, so the RetryTask below finishes on its first, synchronous
            // call.
            showTask = new Attempt() {
                public boolean attempt() {
                    loadPage(owner, webView);
                    return true;
                }
            };
        }

        Attempt showAttempt = showTask;
        final WebInterstitial owner = this;
        Runnable loadPageTask = new Runnable() {
            @Override
            public void run() {

                loadPage(owner, webView);
            }
        };

        final RetryTask retryShowTask = new RetryTask(owner,
                showAttempt, 240, 250, loadPageTask);
        // Runs the attempt at once on this thread, which calls loadPage before scheduleShow
        // returns.
        retryShowTask.run();
    }

    /**
     * Does nothing when isReady returns true. Otherwise it assembles the page text from decoded
     * fragments, adHash, the ad url and script, loads it, and starts the display check.
     */
    static void loadPage(WebInterstitial owner, WebView webView) {
        if (!owner.isReady()) {
            // With debug logging on, one fixed fragment of the base string is replaced by another
            // before use; otherwise the base string is used as decoded.
            String filteredUrl = !LogUtils.logDebug ? decodeString((byte) encodedBytes[85], (short) 380, 455)
                    : decodeString((byte) encodedBytes[85], (short) 380, 455).replace(
                    decodeString((byte) encodedBytes[194], (short) (seed & 0x3f0), 682),
                    decodeString((byte) encodedBytes[194], (short) 1144, 676));
            // adHash appears twice here and once more in bodyContents, tying the page to the same
            // key the cookie checks look for.
            final String slot = filteredUrl
                    + decodeString((byte) encodedBytes[277], (short) 1170, 695)
                    + decodeString((byte) encodedBytes[85], (short) (encodedBytes[85] | 0x9b0), 368)
                    + owner.adHash
                    + decodeString((byte) encodedBytes[438], (short) 1026, 649)
                    + decodeString((byte) encodedBytes[277], (short) 1170, 695)
                    + owner.url
                    + decodeString((byte) encodedBytes[277], (short) 1170, 695)
                    + decodeString((byte) encodedBytes[827], (short) 168, 543)
                    + owner.adHash
                    + decodeString((byte) encodedBytes[311], (short) 1329, 644)
                    + decodeString((byte) encodedBytes[277], (short) 1170, 695)
                    + decodeString((byte) encodedBytes[22], (short) 2296, 520) + script
                    + decodeString((byte) encodedBytes[22], (short) encodedBytes[6], 569)
                    + decodeString((byte) encodedBytes[277], (short) 1170, 695);
            String bodyContents = decodeString((byte) encodedBytes[436], (short) (encodedBytes[436] | 0x588), 659)
                    + decodeString((byte) encodedBytes[436], (short) 1171, 633)
                    + decodeString((byte) encodedBytes[85], (short) (encodedBytes[85] | 0x3e0), (short) (seed | 0x200))
                    + slot
                    + decodeString((byte) encodedBytes[17], (short) (encodedBytes[17] | 0x442), 695)
                    + decodeString((byte) encodedBytes[17], (short) (encodedBytes[17] | 0x583), 679)
                    + decodeString((byte) encodedBytes[25], (short) 2291, 691)
                    + decodeString((byte) encodedBytes[132], (short) 2169, 678)
                    + decodeString((byte) encodedBytes[132], (short) 1275, 695)
                    + decodeString((byte) encodedBytes[436], (short) 847, 550)
                    + owner.adHash
                    + decodeString((byte) encodedBytes[311], (short) (encodedBytes[311] | 0x496), 659)
                    + decodeString((byte) encodedBytes[17], (short) (encodedBytes[17] | 0xb4b), 696);
            // Wraps the body between two fixed decoded fragments.
            String contents = decodeString((byte) encodedBytes[282], (short) 1073, 691)
                    + bodyContents
                    + decodeString((byte) encodedBytes[60], (short) 321, 695);
            // The decoded prefix followed by the assembled text forms the single value passed to
            // loadUrl.
            webView.loadUrl(decodeString((byte) encodedBytes[391], (short) 2196, 686) + contents);

            // Checks three times, 30 ms apart (2 retries); if no ad or URL cookie appears,
            // ShowRunnable calls loadPage again, which reloads the page and starts a new check, so
            // the cycle repeats until a cookie shows up or isReady returns true.
            CookieCheckTask cookieTask = new CookieCheckTask(owner);
            int maxTries = 2;
            ShowRunnable checkCookieTask = new ShowRunnable(owner, webView);
            new RetryTask(owner, cookieTask, maxTries, 30, checkCookieTask).run();

            // Clears the pending marker so a later scheduleShow can start another show; this
            // happens right after the first check is started, not when the checks end.
            synchronized (WebInterstitial.class) {
                owner.showTask = null;
            }
        }
    }
}
