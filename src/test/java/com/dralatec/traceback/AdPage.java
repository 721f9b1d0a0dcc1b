package com.dralatec.traceback;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dralatec.traceback.activity.WebInterstitial;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the page in an ad WebView, which marks a shown ad and a click in its cookies. The
 * cookie names and URL come from WebInterstitial itself.
 */
final class AdPage {
    private static String clickCookie;

    /**
     * Learns the click cookie's name from what WebInterstitial writes, on an empty cookie store.
     */
    static void open() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        call("clearAdCookie");
        Field store = CookieManager.getInstance().getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object cookie = ((List<?>) store.get(CookieManager.getInstance())).get(0);
        Method getName = cookie.getClass().getMethod("getName");
        getName.setAccessible(true);
        clickCookie = (String) getName.invoke(cookie);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * The WebView that an ad activity shows as its content.
     */
    static WebView of(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String hash(WebView view) {
        return Integer.toHexString(view.hashCode());
    }

    static void show(WebView view) throws Exception {
        call("storeCookie", call("prefixAdKey", hash(view)) + "=1");
    }

    static void click(WebView view, JSONObject userInfo) throws Exception {
        call("storeCookie", clickCookie + "=" + hash(view) + "&" + URLEncoder.encode(userInfo.toString(), "UTF-8"));
    }

    static boolean shown(WebView view) throws Exception {
        return (Boolean) call("isAdCookieSet", hash(view));
    }

    private static Object call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = WebInterstitial.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, (Object[]) args);
    }
}
