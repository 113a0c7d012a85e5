/*
 * Fetches a JSON drain-rate response through DrainRateUtil, reads a mean and a standard deviation
 * from it, derives high, mid and low thresholds, and saves them with ActionRecorder along with a
 * flag in the "ba.drainrate.lookup" storage. send does this on a new background thread. refresh
 * does the same steps on the caller's thread, without the second debug log. The three float fields
 * carry the derived values from computeRates to the store calls that follow.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;
import android.util.Log;

import com.zenrivio.batteryadvisor.clouddata.CloudRequest;
import com.zenrivio.batteryadvisor.clouddata.CloudSender;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class DrainRateTask implements CloudSender {

    /**
     * Written by computeRates and read right afterwards by the storing code, so they hold only the
     * result of the latest successful parse.
     */
    private float drainRateHigh;
    private float drainRateMid;
    private float drainRateLow;

    /**
     * Application context taken in the constructor and used for the fetch, the recorder and the
     * storage calls.
     */
    private Context appContext;

    public DrainRateTask(Context context) {
        appContext = context.getApplicationContext();
    }

    private void fetchAndStore(CloudRequest request) {
        final String responseText = DrainRateUtil.fetchResponse(appContext, request);
        // A null or empty response ends the call with nothing stored and the lookup flag left as
        // it was.
        if (responseText == null || responseText.length() == 0)
            return;

        if (DebugLog.isLoggable("BatteryDataTask", Log.DEBUG)) {
            DebugLog.debug("BatteryDataTask", responseText);
        }

        // On a JSON error nothing is stored below.
        if (!parseDrainRates(responseText))
            return;

        if (DebugLog.isLoggable("BatteryDataTask", Log.DEBUG)) {
            DebugLog.debug("BatteryDataTask", "drainRateHight=" + drainRateHigh + ";drainRateMid="
                    + drainRateMid + ";drainRateLow=" + drainRateLow);
        }

        // The float rates are widened to double and stored under keys that keep the spelling
        // "hight".
        ActionRecorder.putDouble(appContext, "drain_rate_hight", drainRateHigh);
        ActionRecorder.putDouble(appContext, "drain_rate_mid", drainRateMid);
        ActionRecorder.putDouble(appContext, "drain_rate_low", drainRateLow);

        Storage cacheStorage = (Storage) new StorageManagerDelegate(appContext).getStorage("ba.drainrate.lookup");
        // Set only after a successful parse and store, so the flag marks that rates have been
        // saved at least once.
        cacheStorage.edit().putBoolean("ba_drain_rate_lookup_first", true).commit();
    }

    /**
     * Both "mean" and "stdDev" must be present; a missing one throws before anything is stored or
     * computed. Returns whether the rates were parsed.
     */
    private boolean parseDrainRates(String responseText) {
        try {
            JSONObject dataObj = new JSONObject(responseText);
            double mean = dataObj.getDouble("mean");
            double stdDev = dataObj.getDouble("stdDev");

            // The mean is recorded here inside the try, ahead of the three derived rates that the
            // caller stores.
            ActionRecorder.putDouble(appContext, "drain_rate_mean", mean);
            computeRates(mean, stdDev);

            if (DebugLog.isLoggable("BatteryDataTask", Log.DEBUG)) {
                DebugLog.debug("BatteryDataTask", "mDrainRateHight=" + drainRateHigh
                        + ";mDrainRateMid=" + drainRateMid + ";mDrainRateLow=" + drainRateLow);
            }
            return true;
        } catch (JSONException e) {
            DebugLog.debugThrowable("BatteryDataTask", "jsonToObj", e);
            return false;
        }
    }

    /**
     * Low is the mean, high is one standard deviation above it, and mid is three quarters of the
     * way; for example mean 10 and stdDev 4 give high 14, mid 10 + 4*3/4 = 13, and low 10.
     */
    private void computeRates(double mean, double stdDev) {
        drainRateHigh = (float) (mean + stdDev);
        drainRateMid = (float) (mean + stdDev * 3 / 4);
        drainRateLow = (float) mean;
    }

    @Override
    public void send(final CloudRequest request) {
        // Each call starts a fresh thread so the fetch and the stores run off the caller's thread;
        // nothing reports completion back.
        new Thread(new Runnable() {
            public void run() {
                if (DebugLog.isLoggable("BatteryDrain", 0)) {
                    DebugLog.debug("BatteryDrain", "execute run!");
                }

                fetchAndStore(request);
            }
        }).start();
    }
    
    public void refresh(CloudRequest request) {
    	final String responseText = DrainRateUtil.fetchResponse(appContext, request);
        if (responseText == null || responseText.length() == 0)
            return;

        if (DebugLog.isLoggable("BatteryDataTask", Log.DEBUG)) {
            DebugLog.debug("BatteryDataTask", responseText);
        }

        if (!parseDrainRates(responseText))
            return;

        ActionRecorder.putDouble(appContext, "drain_rate_hight", drainRateHigh);
        ActionRecorder.putDouble(appContext, "drain_rate_mid", drainRateMid);
        ActionRecorder.putDouble(appContext, "drain_rate_low", drainRateLow);

        Storage cacheStorage = (Storage) new StorageManagerDelegate(appContext).getStorage("ba.drainrate.lookup");
        cacheStorage.edit().putBoolean("ba_drain_rate_lookup_first", true).commit();
    }
}
