/*
 * Shows a WebView that loads a page under the configured login server, with JavaScript enabled and
 * a bridge that lets the page start a store purchase. onCreate configures the view, gating some
 * settings on the version PhoneUtils reports, and stores the view and a Handler in static fields.
 * The bridge posts its work through that Handler, and onDestroy tears the view down.
 */
package com.zenrivio.mmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.mmc.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;

public class MMCMainFragment extends BaseActivity {
	private static WebView webView;
	private static Handler handler;
	private Context context;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	
		setContentView(R.layout.mmclayout);
		
		// JavaScript bridge calls arrive on a WebView background thread, so posting through this
		// Handler moves the intent and finish onto the thread that ran onCreate.
		handler = new Handler();
		
		webView = (WebView)findViewById(R.id.mmcLayoutView);
		webView.setNetworkAvailable(true);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// These settings are applied only when the reported version is above the named platform
		// version code.
		if(PhoneUtils.getWsVersion(context) > android.os.Build.VERSION_CODES.ECLAIR_0_1) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAppCacheEnabled(true);
		}
		
		if(PhoneUtils.getWsVersion(context) > android.os.Build.VERSION_CODES.DONUT) {
			webView.setScrollbarFadingEnabled(false);
			webView.getSettings().setDatabaseEnabled(true);
		}

		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new PageViewClient());
		// Exposed to page script as MMCControlInterface; on newer platforms only methods annotated
		// with JavascriptInterface can be called.
		webView.addJavascriptInterface(new PurchaseBridge(this), "MMCControlInterface");
		
		String serverAddress = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
                // The page URL is the configured login server with a fixed path appended.
                serverAddress = serverAddress +  "/mobile/mmcinfo.aspx";
                webView.loadUrl(serverAddress);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Destroying this screen's WebView releases its resources; the static reference is cleared
		// only when it points at that view, so a destroyed view is not reused.
		WebView ownView = (WebView)findViewById(R.id.mmcLayoutView);
		if (ownView != null) {
			ownView.stopLoading();
			ownView.destroy();
			if (webView == ownView) {
				webView = null;
			}
		}
	}
	public class PurchaseBridge {
		public PurchaseBridge(Context cont) {
		}

		@JavascriptInterface
		public void PurchaseMMC() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenrivio.example.ui"));
					startActivity(intent);
	                finish();
				}
			});
		}
	}
	public class PageViewClient extends WebViewClient {
		
		/**
		 * Empty override, so finishing a page load triggers nothing here.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
		}

		/**
		 * Empty override, so load errors are not reported or shown by this class.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
	}

	public class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			// Returning false leaves alert handling to the WebView's default behaviour.
			return false;
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
	}
}
