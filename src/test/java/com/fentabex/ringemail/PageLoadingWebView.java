package com.fentabex.ringemail;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView: a page it is asked for finishes loading soon after, as a device's would,
 * and its client hears so.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

	@RealObject
	private WebView view;

	@Override
	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		finish(url);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		finish(historyUrl);
	}

	private void finish(String url) {
		new Handler(Looper.getMainLooper()).post(() -> {
			WebViewClient client = getWebViewClient();
			if (client != null) client.onPageFinished(view, url);
		});
	}
}
