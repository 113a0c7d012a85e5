/*
 * Sends a user-attribute map to every sink from the sink manager and reports whether all of them
 * accepted it. Each sink receives its own HashMap copy of the map. Debug-only logging records
 * rejected input, the outgoing data and sink exceptions.
 */
package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * User Attribute Broadcaster class which sends userAttribute to every sink.
 */
public class UserAttributeBroadcaster implements IUserAttributeBroadcaster {

    private static final String TAG = UserAttributeBroadcaster.class.getSimpleName();
    /**
     * Replaced by the manager's list only when both the manager and its list are non-null, so the
     * field is never null here.
     */
    private List<ISink> mSinks = new ArrayList<>();

    public UserAttributeBroadcaster(ISinkManager sinkManager) {
        if (sinkManager != null) {
            if (sinkManager.getSinks() != null) {
                mSinks = sinkManager.getSinks();
            }
        }
    }

    @Override
    public boolean broadcast(Map<String, String> userAttribute) {
        // The result is false for an empty sink list, null or empty attributes, or any sink that
        // returns false or throws. The remaining sinks are still called after a failure.
        boolean flag = false;

        if (validateSink(mSinks)) {
            if (userAttribute == null) {
                logToConsole("UserAttribute is null");
            } else if (userAttribute.size() == 0) {
                logToConsole("userAttribute data is empty");
            } else {
                logForBlackboxTest("before::" + new JSONObject(userAttribute).toString());
                flag = true;
                for (ISink sink : mSinks) {
                    try {
                        boolean isSuccessful = sink.userAttribute(new HashMap<>(userAttribute));
                        // If any sink fails to send the data, return false.
                        if (!isSuccessful) {
                            flag = isSuccessful;
                        }
                    } catch (Exception e) {
                        logToConsole(e.getMessage());
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }

    private void logToConsole(String msg) {
        if (AnalyticsContext.getContext().isDebug()) {
            Log.d(TAG, msg);
        }
    }

    private void logForBlackboxTest(String msg) {
        logToConsole(msg);
    }

    private boolean validateSink(List<ISink> sinks) {
        boolean flag = true;
        // Only a non-null empty list fails; a null list passes this check.
        if (sinks != null && sinks.size() == 0) {
            logToConsole("Plugin list is Empty");
            flag = false;
        }
        return flag;
    }
}
