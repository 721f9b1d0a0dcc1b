/*
 * Tests that WebViewClientDelegate hands each WebViewClient callback to the client it wraps. Every
 * method the delegate declares is invoked and must reach the recording client exactly once.
 * Answers come from the wrapped client or, with no client, from the base WebViewClient. Prompts
 * such as SSL errors or form resubmission are left to the wrapped client alone, with nothing
 * cancelled or sent on its behalf.
 */
package com.dralatec.traceback;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.activity.WebViewClientDelegate;

import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientDelegateTest {

    /**
     * Notes each callback it gets; the ones that answer say yes.
     */
    static final class RecordingClient extends WebViewClient {
        /**
         * Names are kept in call order, and both shouldInterceptRequest overloads record the same
         * name.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Both intercept overloads return this object, and it is compared by identity, so a
         * response from anywhere else fails the check.
         */
        final WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);

        @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { calls.add("shouldOverrideUrlLoading"); return true; }
        @Override public void onPageStarted(WebView v, String u, Bitmap f) { calls.add("onPageStarted"); }
        @Override public void onPageFinished(WebView v, String u) { calls.add("onPageFinished"); }
        @Override public void onLoadResource(WebView v, String u) { calls.add("onLoadResource"); }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, String u) { calls.add("shouldInterceptRequest"); return response; }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { calls.add("shouldInterceptRequest"); return response; }
        @Override public void onTooManyRedirects(WebView v, Message c, Message m) { calls.add("onTooManyRedirects"); }
        @Override public void onReceivedError(WebView v, int c, String d, String u) { calls.add("onReceivedError"); }
        @Override public void onFormResubmission(WebView v, Message d, Message r) { calls.add("onFormResubmission"); }
        @Override public void doUpdateVisitedHistory(WebView v, String u, boolean r) { calls.add("doUpdateVisitedHistory"); }
        @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { calls.add("onReceivedSslError"); }
        @Override public void onReceivedClientCertRequest(WebView v, ClientCertRequest r) { calls.add("onReceivedClientCertRequest"); }
        @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler h, String o, String r) { calls.add("onReceivedHttpAuthRequest"); }
        @Override public boolean shouldOverrideKeyEvent(WebView v, KeyEvent e) { calls.add("shouldOverrideKeyEvent"); return true; }
        @Override public void onUnhandledKeyEvent(WebView v, KeyEvent e) { calls.add("onUnhandledKeyEvent"); }
        @Override public void onUnhandledInputEvent(WebView v, InputEvent e) { calls.add("onUnhandledInputEvent"); }
        @Override public void onScaleChanged(WebView v, float o, float n) { calls.add("onScaleChanged"); }
        @Override public void onReceivedLoginRequest(WebView v, String r, String a, String s) { calls.add("onReceivedLoginRequest"); }
    }

    @Test
    public void everyCallbackReachesTheWrappedClient() throws Exception {
        RecordingClient client = new RecordingClient();
        WebViewClientDelegate delegate = new WebViewClientDelegate(client);
        List<String> callbacks = new ArrayList<String>();
        // Every method the delegate declares counts as a callback. A method added to the delegate
        // must therefore also be recorded by RecordingClient, or the counts below differ.
        for (Method method : WebViewClientDelegate.class.getDeclaredMethods()) {
            if (method.getName().equals("getWrappedWebViewClient")) {
                continue;
            }
            callbacks.add(method.getName());
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Each parameter gets zero, false or null, so the delegate must pass them on
                // without touching them.
                args[i] = type == int.class ? 0 : type == float.class ? 0f : type == boolean.class ? false : null;
            }
            method.invoke(delegate, args);
        }
        // Equal counts plus containment mean each declared method gave one recorded call. The two
        // intercept overloads add the same name twice to both lists.
        assertEquals(callbacks.size(), client.calls.size());
        assertTrue(client.calls.containsAll(callbacks));
        assertSame(client, delegate.getWrappedWebViewClient());
    }

    @Test
    public void answersComeFromTheWrappedClientOrTheBase() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        RecordingClient client = new RecordingClient();
        WebViewClientDelegate wrapping = new WebViewClientDelegate(client);
        // With a client, each callback that answers returns what the client returned: true, the
        // client's own response object, and true.
        assertTrue(wrapping.shouldOverrideUrlLoading(view, "http://example.com"));
        assertSame(client.response, wrapping.shouldInterceptRequest(view, "http://example.com"));
        assertTrue(wrapping.shouldOverrideKeyEvent(view, key));

        // With a null client, the delegate falls back to the base WebViewClient answers, false and
        // null, and a void callback must not fail.
        WebViewClientDelegate alone = new WebViewClientDelegate(null);
        assertFalse(alone.shouldOverrideUrlLoading(view, "http://example.com"));
        assertNull(alone.shouldInterceptRequest(view, "http://example.com"));
        assertFalse(alone.shouldOverrideKeyEvent(view, key));
        alone.onPageFinished(view, "http://example.com");
    }

    @Test
    public void theWrappedClientAloneAnswersPrompts() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<String>();
        // Records any message the main looper delivers, so a sent resubmission message would show
        // up after idling.
        Handler messages = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answers.add("message " + message.what);
            }
        };
        RecordingClient client = new RecordingClient();
        WebViewClientDelegate delegate = new WebViewClientDelegate(client);

        // The base WebViewClient cancels SSL errors, auth requests and certificate requests, and
        // sends the don't-resend message on resubmission. Each handler here records such an
        // answer, while the recording client gives none.
        delegate.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { answers.add("ssl cancel"); }
        }, null);
        delegate.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override public void cancel() { answers.add("auth cancel"); }
        }, "example.com", "realm");
        delegate.onReceivedClientCertRequest(view, new ClientCertRequest() {
            @Override public String[] getKeyTypes() { return null; }
            @Override public Principal[] getPrincipals() { return null; }
            @Override public String getHost() { return "example.com"; }
            @Override public int getPort() { return 443; }
            @Override public void proceed(PrivateKey key, X509Certificate[] chain) { }
            @Override public void ignore() { }
            @Override public void cancel() { answers.add("certificate cancel"); }
        });
        delegate.onFormResubmission(view, messages.obtainMessage(1), messages.obtainMessage(2));
        // Runs the main looper so that any message sent to the handler is handled before the
        // check.
        TestSdk.idle();

        // No answers at all means the delegate did not also call the base behaviour, and the
        // client saw the four prompts in the order given.
        assertEquals(List.of(), answers);
        assertEquals(List.of("onReceivedSslError", "onReceivedHttpAuthRequest", "onReceivedClientCertRequest",
                "onFormResubmission"), client.calls);
    }
}
