/*
 * Dialog-style activity that offers to delete an uninstalled app's residual files, which
 * ResidualFileScanner passes to it in the launching intent. onCreate reads the package, total size
 * and file paths, looks up the app label, and builds styled info and hint texts. Both buttons send
 * an analytics event first. Clean then hands the files to ResidualFileCleaner, which deletes them
 * asynchronously, and either swaps in a summary layout with an ad banner or finishes. Leaving the
 * app through the home button also finishes the dialog.
 */
package com.zenrivio.batteryadvisor.residual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.ads.AdsLoader;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.util.Logger;
import com.zenrivio.sc.utils.SizeFormatter;

public class ResidualFileDialog extends Activity {
	private String 	packageName 	= null;
	private long	totalSize	= 0;
	private String 	appLabel	= null;
	/**
	 * Absolute file paths from the scanner's "residual_files" bundle extra; they are passed
	 * unchanged to the cleaner.
	 */
	private String[] residualFiles;
	
	// Views of the summary card
	private TextView summaryHead;
	private TextView summaryDesc;
	private LinearLayout emptyDesc;
	private LinearLayout emptyLayout;
	private ImageView likeIcon;
    private ViewGroup adContainer;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_residual_file);

		// Tapping outside does not dismiss the dialog, so the user must pick Ignore or Clean; this
		// is relaxed once the summary is shown.
		setFinishOnTouchOutside(false);
		
		Intent intent = getIntent();
		// The scanner puts this extra as a String, which getCharSequenceExtra can read because
		// String is a CharSequence.
		packageName = intent.getCharSequenceExtra("package").toString();
		totalSize = intent.getLongExtra("size", 0); 
		// residual files to clean
		residualFiles = getIntent().getExtras().getStringArray("residual_files");
		
		TextView residualInfo = (TextView) findViewById(R.id.residual_info);
		TextView deleteHint = (TextView) findViewById(R.id.delete_hint);
		
		// get App name
		PackageTable pTable = new PackageTable(this);
		// appLabel is needed below for the bold spans, the cleaner's toast and the summary text.
		appLabel = pTable.queryPackage(packageName).getAppName();
		
		String appSize = formatSize(totalSize);
		Logger.info("ResidualFileDialog", "size : " + totalSize + ", " + appSize);
		
		String info = buildInfoText(appLabel, appSize);
		SpannableString message = new SpannableString(info);
		
		// appname: bold
		message.setSpan(new StyleSpan(Typeface.BOLD), 0, appLabel.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// appsize: color
		ForegroundColorSpan 	fcs = new ForegroundColorSpan(getResources().getColor(R.color.residual_size_color));
		// The colour span starts at the first occurrence of the formatted size in the text, so a
		// size such as "2.5 MB" is coloured wherever the format string puts it.
		message.setSpan(fcs, info.indexOf(appSize), 
				info.indexOf(appSize) + appSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		residualInfo.setText(message);
		
		// Delete "xxx"
		String hint = buildHintText(appLabel);
		message = new SpannableString(hint);
		
		// appname: bold
		message.setSpan(new StyleSpan(Typeface.BOLD), hint.indexOf(appLabel),
				hint.indexOf(appLabel) + appLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		deleteHint.setText(message);
		
		findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reportGa(getApplicationContext(), packageName, false, totalSize);
				finish();
			}
		});
		
		findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletion runs on the cleaner's own thread, so the summary below is shown without
				// waiting for it or knowing its outcome.
				reportGa(getApplicationContext(), packageName, true, totalSize);
				//delete residual files
				new ResidualFileCleaner().clean(ResidualFileDialog.this, residualFiles, appLabel, totalSize);
				//show summary card or finish this activity
				if(isPackageInstalled(ResidualFileDialog.this, "com.facebook.katana")){
					try {
						setContentView(R.layout.summary_residualfile);
						// The new content view needs the window resized to full width with height
						// wrapped to its content.
						getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						loadAdBanner();
						showSummary(appLabel, totalSize);
						// Once the summary is shown, an outside tap may close it.
						setFinishOnTouchOutside(true);
					}catch (Exception e) {
						DebugLog.errorThrowable("ResidualFileDialog", "Exception ", e);
					}
				}else {
					finish();
				}
			}
		});
		AnalyticsEvents.sendScreenViewEvent(
				getApplicationContext(),
				27,
				null,
				null);
	}
	private void showSummary(String appLabel, long totalSize) {
		summaryHead = (TextView)findViewById(R.id.tv_summary_head);
		summaryDesc = (TextView)findViewById(R.id.tv_summary_desc);
		emptyDesc = (LinearLayout)findViewById(R.id.ll_empty_decs);
		emptyLayout = (LinearLayout)findViewById(R.id.rl_empty);
		likeIcon = (ImageView)findViewById(R.id.iv_like_icon);
		String textTemp = getResources().getString(R.string.reports_sumary_head_sub_storage);
		String title = textTemp.replace("\n","" );
		summaryHead.setText(title);
		textTemp = getResources().getString(R.string.residual_toast);
		String text = String.format(textTemp, formatSize(totalSize), appLabel);
		summaryDesc.setText(text);
	}
	/**
	 * truth selects the clean action when true and the ignored action when false; the package name
	 * is the event label.
	 */
	private void reportGa(Context context, String pkg, boolean truth, long totalSize) {
		AnalyticsEvent event = new AnalyticsEvent();
		
		event.setFeature(context.getResources().getString(R.string.ga_feature_residualfile));
		event.setScreen(context.getResources().getString(R.string.ga_screen_residualfile_dialog));
		event.setCategory(context.getResources().getString(R.string.ga_category_residualfile));
		event.setInteractive(true);
		event.setUserInitiated(true);
		
		event.setEvent(context.getResources().getString(R.string.ga_unique_id_residualfile));
		event.setAction(context.getResources().getString((truth == true) ?
				R.string.ga_action_residualfile_clean : R.string.ga_action_residualfile_ignored));
		event.setLabel(pkg);
		event.setDesired(true);
		
		GATracker.track(context, event);
	}
	
	String buildInfoText(String appName, String appSize)
	{
		String formatString = getResources().getString(R.string.residual_info);
		return String.format(formatString, appName, appSize); 
	}
	
	String buildHintText(String appName)
	{
		String formatString = getResources().getString(R.string.residual_hint);
		return String.format(formatString, appName); 
	}
	
	String formatSize(long value)
	{
		// Uses the same 100 MiB cut-off as ResidualFileCleaner.formatSize, so the dialog, summary
		// and toast show matching text.
		return (value > (100 * 1024 * 1024)) ? "> 100 MB" : SizeFormatter.formatSize(this, value, 1);
	}
	
    private void loadAdBanner() {
        AdsLoader adsLoader = new AdsLoader(this);
        adContainer = (ViewGroup) findViewById(R.id.ad_container_layout_residual_file);
        adsLoader.loadAds("residual_file_cleanup", adContainer);
    }
    
	@Override
	protected void onDestroy() {		

		super.onDestroy();
	}
    @Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}

    /**
     * Any installed package has package info, so only NameNotFoundException turns the result to
     * false.
     */
    public boolean isPackageInstalled(Context context, String pkgName) {
        final PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
