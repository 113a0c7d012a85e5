/*
 * Collects user attributes across chained add calls and hands the whole collection to the
 * broadcaster in the analytics context when finish is called. The collection is not cleared
 * afterwards, so a later finish sends the earlier entries again.
 */
package com.elmetor.analytics.framework.userattribute;

import android.text.TextUtils;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.IUserAttribute;
import com.elmetor.analytics.framework.broadcast.IUserAttributeBroadcaster;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes implements IUserAttribute {
    private Map<String, String> userAttributes = new HashMap<>();

    @Override
    public IUserAttribute add(Map<String, String> userAttributes) {
        if (userAttributes != null) {
            this.userAttributes.putAll(userAttributes);
        }
        return this;
    }

    @Override
    public IUserAttribute add(String key, String value) {
        // Single pairs with an empty key or value are dropped, unlike the bulk add, which copies
        // every entry as given.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.userAttributes.put(key, value);
        }
        return this;
    }

    @Override
    public boolean finish() {
        boolean isTriggered = false;
        IUserAttributeBroadcaster broadcaster = AnalyticsContext.getContext().getUserAttributeBroadcaster();
        if (broadcaster != null && this.userAttributes.size() > 0) {
            broadcaster.broadcast(this.userAttributes);
            isTriggered = true;
        }
        return isTriggered;
    }
}
