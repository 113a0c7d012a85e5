/*
 * Uploads a stored feedback record whenever the remaining-time manager reports a charging-time
 * change. register and unregister add or remove this single shared object as a callback at most
 * once, tracked by the registered flag under the object's lock. Each charging update starts a
 * thread that reads the saved URL and JSON. If both exist and the network is available, the thread
 * posts them through FeedbackUtil.sendFeedback. The saved values are cleared only when response
 * text comes back, so a failed send is tried again on a later update.
 */
package com.zenrivio.batteryadvisor.battery;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.rank.utils.ToggleStateChecker;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;

public class FeedbackUploader implements BatteryTimeListener{
	private Context context;
	private boolean registered = false;
	private static FeedbackUploader instance = null;
	public static String feedbackUrlKey = "feedback_url";
	public static String feedbackJsonKey = "feedback_json";
	
	private FeedbackUploader(Context context){
		this.context = context;		
	}
	
	/**
	 * The context given on the first call is kept for the life of the singleton; contexts passed
	 * later are ignored.
	 */
	public static FeedbackUploader getInstance(Context context){
		if(instance == null){
			instance = new FeedbackUploader(context);
		}
		return instance;
	}
	
	public void register(){
		synchronized(this){
			if (!registered){
				RemainTimeManager.getInstance(context).registerCallback(this);
				registered = true;
			}
		}		
	}
	
	public void unregister(){
		synchronized(this){
			if (registered){
				RemainTimeManager.getInstance(context).unregisterCallback(this);
				registered = false;
			}
		}	
	}

	@Override
	public void onChargingTimeChanged(final long chargingTime, final int progress) {
		// check if there is a feedback to upload
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every upload thread locks the class object, so uploads run one at a time and a
				// later thread sees the values already cleared by an earlier successful one.
				synchronized (FeedbackUploader.class) {
				String feedbackUrl = null;
				String feedbackJson = null;
				feedbackUrl = ActionRecorder.getValue(context, FeedbackUploader.feedbackUrlKey);
				feedbackJson = ActionRecorder.getValue(context, FeedbackUploader.feedbackJsonKey);				
				if (feedbackUrl != null && feedbackJson != null &&
						ToggleStateChecker.isNetworkAvailable(context)){
					// The result is the response body text, or null if the credentials or the
					// request failed.
					Object result = FeedbackUtil.sendFeedback(context, feedbackUrl, feedbackJson);
					// save null to feedback
					if (result != null) {
						ActionRecorder.setValue(context, FeedbackUploader.feedbackUrlKey, null);
						ActionRecorder.setValue(context, FeedbackUploader.feedbackJsonKey, null);
					}
				}					
				}
			}
		}).start();
	}

	@Override
	public void onRemainingTimeChanged(long remainTime, int progress) {
		// do nothing	
	}

	@Override
	public void onReset() {
		// do nothing
	}

}
