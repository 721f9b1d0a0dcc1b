/*
 * Forwards every WebView callback to a wrapped WebViewClient, so this class can stand in wherever
 * the wrapped client was installed. When the wrapped client is null, each callback falls back to
 * the base WebViewClient behaviour.
 */
package com.dralatec.traceback.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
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

import com.dralatec.traceback.WebViewClientWrapper;

public class WebViewClientDelegate extends WebViewClient implements WebViewClientWrapper {

	/**
	 * May be null; it is assigned only in the constructor and checked on every call.
	 */
	private WebViewClient mWrappedClient;
	
	public WebViewClientDelegate(WebViewClient wrappedClient) {
		super();
		this.mWrappedClient = wrappedClient;
	}

	/**
	 * @return the wrappedClient
	 */
	@Override
	public WebViewClient getWrappedWebViewClient() {
		return this.mWrappedClient;
	}

	/**
	 * Callbacks that return a value return only the wrapped client's result, and the base
	 * implementation is skipped. Void callbacks below call the wrapped client first and then the
	 * base implementation, except those whose base answers a handler or message, or dispatches the
	 * event itself: there the wrapped client's answer stands alone.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (this.mWrappedClient != null) {
			// Returning true stops the WebView from loading the URL itself, so the wrapped client
			// alone decides.
			return this.mWrappedClient.shouldOverrideUrlLoading(view, url);
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (mWrappedClient != null) {
			mWrappedClient.onPageStarted(view, url, favicon);
		}
		// The base runs after the wrapped client, so the wrapped client always sees the event
		// first.
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (mWrappedClient != null) {
			mWrappedClient.onPageFinished(view, url);
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (mWrappedClient != null) {
			mWrappedClient.onLoadResource(view, url);
		}
		super.onLoadResource(view, url);
	}

	@SuppressWarnings("deprecation")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (mWrappedClient != null) {
			// A null answer from the wrapped client lets the WebView load the resource normally.
			return mWrappedClient.shouldInterceptRequest(view, url);
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if (mWrappedClient != null) {
			return mWrappedClient.shouldInterceptRequest(view, request);
		} else {
			return super.shouldInterceptRequest(view, request);
		}
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		// The base sends cancelMsg, so running it after the wrapped client has answered could
		// answer the redirect twice.
		if (mWrappedClient != null) {
			mWrappedClient.onTooManyRedirects(view, cancelMsg, continueMsg);
		} else {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (mWrappedClient != null) {
			mWrappedClient.onReceivedError(view, errorCode, description, failingUrl);
		}
		// The deprecated error callback, like the other notifications, runs the wrapped client and
		// then the base.
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (mWrappedClient != null) {
			mWrappedClient.onFormResubmission(view, dontResend, resend);
		} else {
			// The base sends dontResend, so it runs only when there is no wrapped client to
			// choose.
			super.onFormResubmission(view, dontResend, resend);
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if (mWrappedClient != null) {
			mWrappedClient.doUpdateVisitedHistory(view, url, isReload);
		}
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (mWrappedClient != null) {
			// The base cancels the handler, which would conflict with a proceed from the wrapped
			// client.
			mWrappedClient.onReceivedSslError(view, handler, error);
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		if (mWrappedClient != null) {
			mWrappedClient.onReceivedClientCertRequest(view, request);
		} else {
			// The base cancels the certificate request, so it runs only when no wrapped client
			// answers.
			super.onReceivedClientCertRequest(view, request);
		}
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		if (mWrappedClient != null) {
			mWrappedClient.onReceivedHttpAuthRequest(view, handler, host, realm);
		} else {
			// The base cancels the auth handler, so it runs only when no wrapped client answers.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		if (mWrappedClient != null) {
			// The base answer is false, which lets the WebView handle the key itself.
			return mWrappedClient.shouldOverrideKeyEvent(view, event);
		} else {
			return super.shouldOverrideKeyEvent(view, event);
		}
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		if (mWrappedClient != null) {
			// Running the base as well would deliver the unhandled key a second time.
			mWrappedClient.onUnhandledKeyEvent(view, event);
		} else {
			super.onUnhandledKeyEvent(view, event);
		}
	}

	@Override
	public void onUnhandledInputEvent(WebView view, InputEvent event) {
		if (mWrappedClient != null) {
			// Running the base as well would deliver the unhandled input event a second time.
			mWrappedClient.onUnhandledInputEvent(view, event);
		} else {
			super.onUnhandledInputEvent(view, event);
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (mWrappedClient != null) {
			mWrappedClient.onScaleChanged(view, oldScale, newScale);
		}
		// Both run, because the base only receives the notification.
		super.onScaleChanged(view, oldScale, newScale);
	}
	
	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		if (mWrappedClient != null) {
			mWrappedClient.onReceivedLoginRequest(view, realm, account, args);
		}
		// Both run, with the wrapped client first, as for the other notifications.
		super.onReceivedLoginRequest(view, realm, account, args);
	}	
}
