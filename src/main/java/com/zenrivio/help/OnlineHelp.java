/*
 * Shows help from an HTML file built locally by HelpGenerator in a WebView, with an anchor picked
 * from the HELP_CONTEXT extra. onCreate and onNewIntent both turn the context into a fragment with
 * the fixed table in getAnchorName, then call loadHelp. loadHelp generates the file, builds a file
 * URL and loads it.
 */
package com.zenrivio.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.framework.resources.R;

public class OnlineHelp extends BaseActivity {

	protected WebView webView;
	protected String helpUrl;
	protected String helpContext;
	protected String anchorName;

	private Context context;
	private ThemedAlertDialog dialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		}
		if (helpContext != null) {
			anchorName = getAnchorName(helpContext);
		}
		// The application context is passed to HelpGenerator, so the generator does not keep a
		// reference to the activity.
		context = getApplicationContext();
		setContentView(R.layout.help_view);
		webView = (WebView) findViewById(R.id.helpWebView);
		loadHelp();
	}

	public void onRestart() {
		super.onRestart();
		if (webView == null) {
			webView = (WebView) findViewById(R.id.helpWebView);
		}
		// helpUrl is set on every load and cleared only in onDestroy, so this reload runs only
		// when that state has been lost.
		if (helpUrl == null) {
			loadHelp();
		}
	}

	public void onResume() {
		super.onResume();
		if (dialog != null)
			dialog.show();
	}

	public void onPause() {
		super.onPause();
		if (dialog != null)
			dialog.dismiss();
	}

	private void loadHelp() {
		HelpGenerator help = new HelpGenerator(context);
		helpUrl = "file://" + help.generateHtml();
		if (anchorName != null) {
			helpUrl += anchorName;
		}
		webView.loadUrl(helpUrl);
	}

	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// With no extras the previous context and anchor are kept, so the page reloads at the same
		// place.
		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		}
		if (helpContext != null) {
			anchorName = getAnchorName(helpContext);
		}
		loadHelp();
	}

	/**
	 * The codes match those in the other help activity but map to fragments in the generated page,
	 * and any unknown code gives null.
	 */
	private String getAnchorName(String helpContext) {
		if (helpContext.equals("VSM")) {
			return "#vsm";
		} else if (helpContext.equals("AA")) {
			return "#privacy";
		} else if (helpContext.equals("SA")) {
			return "#ws";
		} else if (helpContext.equals("WS")) {
			return "#backup";
		} else if (helpContext.equals("OPTIMIZE")) {
			return "#optimize";
		} else if (helpContext.equals("CSF")) {
			return "#aa-trustnumber";
		} else if (helpContext.equals("LOCK")) {
			return "#find";
		} else if (helpContext.equals("SUB")) {
			return "#find-wipe";
		} else if (helpContext.equals("APLOCK")) {
			return "#aa-lock";
		} else if (helpContext.equals("WSUP")) {
			return "#bu-media";
		} else if (helpContext.equals("WSRE")) {
			return "#bu-restore";
		} else if (helpContext.equals("WSWI")) {
			return "#bu-localwipe";
		} else if (helpContext.equals("CSFBL")) {
			return "#aa-blocknumber";
		} else if (helpContext.equals("CSFLO")) {
			return "#aa-viewblockedcontent";
		} else if (helpContext.equals("CSFKE")) {
			return "#aa-keywordblacklist";
		} else if (helpContext.equals("MM")) {
			return "#aa-setprofile";
		} else {
			return null;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		helpUrl = null;
		helpContext = null;
		anchorName = null;
	}
}
