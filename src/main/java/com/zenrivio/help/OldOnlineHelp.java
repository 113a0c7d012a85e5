/*
 * Shows remotely hosted help pages in a WebView, optionally scrolled to an anchor chosen from a
 * help-context extra. onCreate inflates the view, reads the configured help URL and the attribute
 * stores, then onResume calls loadHelp whenever the shared static needsReload flag is set.
 * loadHelp checks configuration and connectivity, fills the locale into the URL and installs a
 * WebViewClient that manages a progress dialog and appends the anchor once the final page has
 * loaded. onPause decides whether the next resume must reload, and every dialog shown is kept in
 * one field so resume and pause can show or dismiss it.
 */
package com.zenrivio.help;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.attributes.Attributes;
import com.zenrivio.attributes.AttributesManager;
import com.zenrivio.attributes.AttributesManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.StringFormatUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OldOnlineHelp extends BaseActivity {

	protected WebView webView;
	protected String helpUrl;
	protected String helpContext;
	protected String anchorName;
	protected Attributes attributes;
	protected AttributesManager attributeManager;
	// whether the help page is (re)loaded on the next resume
	private static boolean needsReload = true;

	protected boolean supportTutorial = false;

	private Context context;
	private ThemedAlertDialog dialog = null;
	private ProgressDialog progressDialog = null;
	private boolean pageLoaded = false;
	private String lastUrl = null;
	/**
	 * Only set in onCreate, and only when one of the StateManager or ConfigManager checks holds;
	 * otherwise requests carry no extra header.
	 */
	private String provisioningId = null; // sent as the "pid" header when loading help

	public void onCreate(Bundle savedInstanceState) {
		// setupView runs super.onCreate and inflates the layout, so webView exists before
		// readHelpUrl and any later load.
		setupView(savedInstanceState);
		if (StateManager.getInstance(context).isDummyMcAfeeAccount() || ConfigManager.getInstance(context).isMssb()) {
			provisioningId = ProductInfo.getString(context, "provisioning_id");
		}
		// Must follow the context assignment in setupView, because readHelpUrl and readAttributes
		// pass context to ConfigManager and the attributes delegate.
		readHelpUrl();
	}

	protected void setupView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			helpContext = extras.getString("HELP_CONTEXT");
		context = OldOnlineHelp.this;
		setContentView(R.layout.help_view);
		webView = (WebView) findViewById(R.id.helpWebView);
		configureWebView();
		// Forces the first onResume after creation to load help, whatever a previous instance left
		// in the static flag.
		needsReload = true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	void configureWebView() {
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

	}

	public void onRestart() {
		// webView can be null here because cancelling the progress dialog clears it, and helpUrl
		// is cleared in onDestroy, so both are rebuilt before onResume runs.
		super.onRestart();
		if (webView == null) {
			webView = (WebView) findViewById(R.id.helpWebView);
			configureWebView();
		}
		if (helpUrl == null) {
			readHelpUrl();
		}
	}

	public void onResume() {
		super.onResume();
		// When no reload is needed, the page is left as it was and only a dialog dismissed in
		// onPause, such as an error, is shown again.
		if (true == needsReload)
			loadHelp();
		else if (dialog != null)
			dialog.show();
	}

	public void onPause() {
		super.onPause();
		// reload next time only if a page was still loading
		if (progressDialog != null) {
			progressDialog.dismiss();
			needsReload = true;
		} else
			needsReload = false;
		if (dialog != null)
			dialog.dismiss();
		if (webView != null)
			webView.stopLoading();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		helpUrl = null;
		helpContext = null;
		anchorName = null;
		attributes = null;
		attributeManager = null;
	}

	/**
	 * Checks in a fixed order: a missing URL gives a closing error, no network gives the
	 * no-connection dialog, and only then is the page requested.
	 */
	private void loadHelp() {
		if (helpUrl == null) {
			showErrorDialog(R.string.help_error_title, R.string.help_error_no_config, true);
		} else if (isNetworkAvailable() == false) {
			showNoConnectionDialog();
		} else {
			// Replace placeholders in the help URL
			helpUrl = StringFormatUtils.formatPlaceholders(helpUrl,
					new String[] { Locale.getDefault().toString().replace('_', '-') });
			if (DebugLog.isLoggable("OnlineHelp", Log.DEBUG)) {
				DebugLog.debug("OnlineHelp", "mHelpUrl: " + helpUrl);
			}
			setupWebViewClient();
		}
	}

	public void onNewIntent(Intent intent) {
		// An intent with no extras clears helpContext, so the current anchorName is kept and the
		// plain URL is loaded.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		} else {
			helpContext = null;

		}
		if (helpContext != null) {
			// A per-context HelpAnchor_ entry in the framework store overrides the built-in table.
			// This relies on readAttributes having set attributeManager.
			anchorName = attributeManager.openAttributes("com.zenrivio.attributes/framework").getString(
					"HelpAnchor_" + helpContext, getAnchorName(helpContext));
			DebugLog.debug("OnlineHelp", "loading url anchor name onNewIntent:" + anchorName);
		}
		try {
			DebugLog.debug("OnlineHelp", "loading url in onNewIntent:" + helpUrl);
			// The anchor is appended only when context, URL and a non-empty anchor are all
			// present; otherwise helpUrl is loaded as it is.
			loadHelpUrl(helpContext != null && helpUrl != null && anchorName != null && anchorName.length() > 0
					? helpUrl + anchorName : helpUrl);
		} catch (Exception e) {
			DebugLog.errorThrowable("OnlineHelp", "onNewIntent()", e);
		}
	}

	/**
	 * Maps each known context code to a fixed fragment and returns null for any other code.
	 * helpContext must be non-null, because equals is called on it.
	 */
	private String getAnchorName(String helpContext) {
		DebugLog.debug("OnlineHelp", "loading url ac:" + helpContext);
		if (helpContext.equals("VSM")) {
			return "#unique_2";
		} else if (helpContext.equals("AA")) {
			return "#unique_6";
		} else if (helpContext.equals("SA")) {
			return "#unique_44";
		} else if (helpContext.equals("WS")) {
			return "#unique_37";
		} else if (helpContext.equals("OPTIMIZE")) {
			return "#unique_24";
		} else if (helpContext.equals("CSF")) {
			return "#unique_17";
		} else if (helpContext.equals("LOCK")) {
			return "#unique_28";
		} else if (helpContext.equals("SUB")) {
			return "#unique_34";
		} else if (helpContext.equals("APLOCK")) {
			return "#unique_13";
		} else if (helpContext.equals("WSUP")) {
			return "#unique_40";
		} else if (helpContext.equals("WSRE")) {
			return "#unique_41";
		} else if (helpContext.equals("WSWI")) {
			return "#unique_42";
		} else if (helpContext.equals("CSFBL")) {
			return "#unique_18";
		} else if (helpContext.equals("CSFLO")) {
			return "#unique_23";
		} else if (helpContext.equals("CSFKE")) {
			return "#unique_20";
		} else if (helpContext.equals("MM")) {
			return "#unique_14";
		} else {
			return null;
		}
	}

	protected void readAttributes() {
		// The general store is read first for SupportTutorial. attributes is then replaced by the
		// framework store only when a help context exists.
		attributeManager = new AttributesManagerDelegate(context);
		attributes = attributeManager.openAttributes("com.zenrivio.attributes");
		supportTutorial = attributes.getBoolean("SupportTutorial", false);
		if (helpContext != null) {
			attributes = attributeManager.openAttributes("com.zenrivio.attributes/framework");
			anchorName = attributes.getString("HelpAnchor_" + helpContext, getAnchorName(helpContext));
			DebugLog.debug("OnlineHelp", "loading url anchor name readAttributes:" + anchorName);
		}
	}

	protected void readHelpUrl() {
		helpUrl = ConfigManager.getInstance(context).getOnlineHelpFile();
		if (DebugLog.isLoggable("OnlineHelp", Log.DEBUG)) {
			DebugLog.debug("OnlineHelp", "Get help URL from ConfigManager: " + helpUrl);
		}
		readAttributes();
	}

	private void setupWebViewClient() {
		// The client is installed before the first load so that the progress and anchor callbacks
		// see the initial request.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// remember the url so onPageFinished can tell the final destination
				lastUrl = url;
				// Returning the superclass result keeps the navigation inside the WebView; the
				// recorded URL only marks which page is expected to finish last.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try {
					// Only one progress dialog is shown at a time, even when redirects start
					// several pages.
					if (progressDialog == null || progressDialog.isShowing() == false) {
						progressDialog = ProgressDialog.show(OldOnlineHelp.this, "", getString(R.string.help_wait), true, true,
								new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										if (webView != null) {
											webView.stopLoading();
											// Clearing webView stops onPageFinished from loading
											// the anchor; onRestart finds the view again if the
											// activity comes back.
											webView = null;
										}
										finish();
									}
								});
						progressDialog.setCanceledOnTouchOutside(false);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (null != progressDialog) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
					}
				}
				// if this is my stored url and is the last one, we can assume that it is the
				// redirect url. if the anchor location was already added, don't do anything.
				// if not, add the anchor location post.
				if (lastUrl == null || url.contentEquals(lastUrl) == true) {
					lastUrl = null;
					if (anchorName != null && webView != null && pageLoaded == false) {
						webView.loadUrl(url + anchorName);
					}
					// The shown code never sets this back to false, so the anchor is appended at
					// most once for each instance.
					pageLoaded = true; // page was loaded, don't do it again.
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// forceClose is false, so the activity stays open after OK and the user can go
				// back or retry.
				showErrorDialog(R.string.help_error_title, R.string.help_error_text, false);
			}
		});

		try {
			DebugLog.debug("OnlineHelp", "loading url in initWebview:" + helpUrl);
			loadHelpUrl(helpUrl);
		} catch (Exception e) {
			DebugLog.errorThrowable("OnlineHelp", "initWebview()", e);
		}
	}

	private void loadHelpUrl(String helpURL) {
		// When there is no provisioningId the map stays empty, so the request carries no added
		// headers.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		if (provisioningId != null) {
			extraHeaders.put("pid", provisioningId);
		}
		DebugLog.debug("OnlineHelp", "loading url :" + helpURL);
		webView.loadUrl(helpURL, extraHeaders);
	}

	private void showErrorDialog(int title, int message, final boolean forceClose) {
		ThemedAlertDialog.AlertDialogBuilder dialogBuilder = new ThemedAlertDialog.AlertDialogBuilder(context);
		// Stored in the shared dialog field so that onPause dismisses it and onResume can show it
		// again.
		dialog = dialogBuilder
				.setMessage(message)
				.setTitle(title)
				.setNeutralButton(android.R.string.ok, 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only the missing-configuration error closes the activity; page load
						// errors leave it open.
						if (true == forceClose) {
							OldOnlineHelp.this.finish();
						}
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null result means there is no active network, which counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}

	protected boolean showNoConnectionDialog() {
		ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(this);
		builder.setTitle(R.string.help_no_connection);
		builder.setPositiveButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses through the activity field, which holds this same dialog after
				// builder.create below.
				OldOnlineHelp.this.dialog.dismiss();
				finish();
			}
		});

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.no_connection, null);
		if (layout != null) {
			builder.setView(layout);
		}
		TextView textview = (TextView) layout.findViewById(R.id.NoConnectionText);

		// The tutorial link is offered only when the attributes allow it and ConfigManager also
		// permits it.
		if (supportTutorial && ConfigManager.getInstance(context).shouldShowTutorialOption()) {
			String text = context.getResources().getString(R.string.help_no_connection_msg_with_tutorial);
			String[] substitutions = new String[] { getString(R.string.help_no_connection_msg_tutorial_link) };
			text = StringFormatUtils.formatPlaceholders(text, substitutions);

			// SPANNABLE makes getText return a Spannable, so the cast below holds and the link
			// span can be attached.
			textview.setText(text, TextView.BufferType.SPANNABLE);
			textview.setMovementMethod(LinkMovementMethod.getInstance());
			Spannable spans = (Spannable) textview.getText();
			ClickableSpan cs = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					OldOnlineHelp.this.dialog.dismiss();
					startActivity(QuaveVexIntents.SHOW_TUTORIAL.createIntent(OldOnlineHelp.this).putExtra(
							"TUTORIAL_CONTEXT", "TUTORIAL"));
					finish();
				}
			};
			String tutorial = getString(R.string.help_no_connection_msg_tutorial_link);
			// The span covers the first place the link text appears in the formatted message.
			int start = text.indexOf(tutorial);
			spans.setSpan(cs, start, start + tutorial.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			textview.setText(R.string.help_no_connection_msg_without_tutorial);
		}
		dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Back or cancel is handled the same way as the Close button: the activity finishes.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				OldOnlineHelp.this.dialog.dismiss();
				finish();

			}
		});
		dialog.show();
		return true;
	}

}
