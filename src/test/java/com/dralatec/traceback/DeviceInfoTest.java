/*
 * Checks how DeviceInfo builds JSON, signs text, parses store URLs, merges and copies JSON and
 * looks up fields by reflection, and how TracebackConfig builds the server URL. The value
 * "app-key" and the server URL compared here come from the TestSdk rule's set-up. holds() is used
 * where only a value matters and the test does not fix its key name.
 */
package com.dralatec.traceback;

import android.os.Build;

import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.TracebackConfig;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Device info and the helpers beside it, and the config they read.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Rule
    public final TestSdk sdk = new TestSdk();

    @Test
    public void shortAndFullInfoNeedTheAppKey() throws Exception {
        // The short form must have exactly two keys, and one of them holds the app key.
        JSONObject brief = DeviceInfo.buildDeviceInfo(false);
        assertEquals(2, brief.length());
        assertTrue(TestSdk.holds(brief, "app-key"));

        JSONObject full = DeviceInfo.buildDeviceInfo(true);
        assertTrue(full.length() > brief.length());
        assertTrue(TestSdk.holds(full, "app-key", Build.MODEL, RuntimeEnvironment.getApplication().getPackageName()));

        // An empty advertising id counts as none, and then no device info is built at all.
        TracebackConfig.getInstance().setAdvertisingId("");
        assertFalse(TracebackConfig.getInstance().hasAdvertisingId());
        assertNull(DeviceInfo.buildDeviceInfo(false));
    }

    @Test
    public void configBuildsTheServerUrlForAPath() throws Exception {
        // The identifier URL must use the test server's host and port and end with the given path.
        URL url = new URL(TracebackConfig.getInstance().buildIdentifier("events"));
        URL base = new URL(sdk.server.url());
        assertEquals(base.getHost(), url.getHost());
        assertEquals(base.getPort(), url.getPort());
        assertTrue(url.getPath().endsWith("events"));

        // With no device id, buildIdentifier returns only the path of the earlier URL, with no
        // scheme or host.
        TracebackConfig.getInstance().setDeviceId(null);
        assertEquals(url.getPath(), TracebackConfig.getInstance().buildIdentifier("events"));
    }

    @Test
    public void hmacSignsTheText() {
        // The same text gives the same signature, and one changed character gives a different one.
        String signature = DeviceInfo.computeHmac("{\"a\":1}");
        assertEquals(signature, DeviceInfo.computeHmac("{\"a\":1}"));
        assertNotEquals(signature, DeviceInfo.computeHmac("{\"a\":2}"));
        // Base64 of the 20 bytes of an HMAC-SHA1.
        assertEquals(28, signature.length());
    }

    @Test
    public void packageNameComesFromStoreUrls() {
        // The package is read from the id parameter of market and Play Store URLs, with or without
        // other parameters. It is also read from a click URL holding a market link that is
        // percent-encoded twice, where %253A decodes to %3A and then to a colon.
        assertEquals("com.example.game", DeviceInfo.matchPattern("market://details?id=com.example.game"));
        assertEquals("com.example.game", DeviceInfo.matchPattern("https://play.google.com/store/apps/details?id=com.example.game"));
        assertEquals("com.example.game", DeviceInfo.matchPattern("http://play.google.com/store/apps/details?id=com.example.game&hl=en"));
        assertEquals("com.example.game", DeviceInfo.matchPattern("http://ads.example.com/click?to=market%253A%252F%252Fdetails%253Fid%253Dcom.example.game"));
        // A URL without a store link gives null, and so does a null URL.
        assertNull(DeviceInfo.matchPattern("http://example.com/"));
        assertNull(DeviceInfo.matchPattern(null));
    }

    @Test
    public void mergeOverwritesAndCopyIsDeep() throws Exception {
        JSONObject target = new JSONObject().put("a", 1).put("b", 2);
        JSONObject source = new JSONObject().put("b", 3).put("c", new JSONArray().put(4));
        // mergeJson copies every source key into target, so b changes from 2 to 3, and source
        // keeps its two keys.
        DeviceInfo.mergeJson(target, source);
        assertEquals(3, target.getInt("b"));
        assertEquals(4, target.getJSONArray("c").getInt(0));
        assertEquals(2, source.length());

        // The copy is deep: adding to its array leaves target's array at one element.
        JSONObject copy = DeviceInfo.copyJson(target);
        copy.getJSONArray("c").put(5);
        assertEquals(target.getInt("a"), copy.getInt("a"));
        assertEquals(1, target.getJSONArray("c").length());
    }

    /**
     * A class of another SDK, as the reflection look-ups meet it.
     */
    static class Config {
        /**
         * The fields mix visibility and type: a public int, a plain string, a string that matches
         * a pattern, and a generic list.
         */
        public int count;
        private String name = "plain";
        private String appId = "AppId - 4242";
        private List<String> items;
    }

    @Test
    public void reflectionFindsFields() throws Exception {
        Config config = new Config();
        Field[] fields = DeviceInfo.getAllFields(config);
        // The expected length is the declared fields plus the public ones, 4 + 1 = 5.
        assertEquals(Config.class.getDeclaredFields().length + Config.class.getFields().length, fields.length);
        // The value of the string field that matches the regex is returned, and "plain" does not
        // match it.
        assertEquals("AppId - 4242", DeviceInfo.findStringFieldMatching(config, "AppId - \\d+"));
        assertNull(DeviceInfo.findStringFieldMatching(config, "nothing"));
        // The type name is given in upper case, so the match against java.util.List ignores case.
        assertEquals("items", DeviceInfo.findFieldByTypeName(Config.class, "JAVA.UTIL.LIST").getName());
        assertEquals("count", DeviceInfo.findFieldByType(config, int.class).getName());
        // With no long field, the look-up by type gives null.
        assertNull(DeviceInfo.findFieldByType(config, long.class));
    }
}
