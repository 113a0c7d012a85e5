/*
 * Aggregates badge providers behind one BadgeCapability. addChild collects BadgeCapability
 * children in badges and lets a BadgeCapabilityStrategy child replace the default strategy. Both
 * isEnabled and setBadge pass badges.snapshot() to that strategy, which decides availability and
 * how an update is spread across providers.
 */
package com.zenrivio.capability.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

public class BadgeCapabilityImpl implements BadgeCapability, Inflatable,
        InflateListener<Inflatable> {

    private final UniqueItemList<BadgeCapability> badges = new UniqueItemList<BadgeCapability>();

    private BadgeCapabilityStrategy strategy = new DefaultBadgeCapabilityStrategy();

    public BadgeCapabilityImpl(final Context context, final AttributeSet attrset) {
        super();
    }

    @Override
    public String getName() {
        return "mfe:badge";
    }

    @Override
    public boolean isEnabled() {
        // The strategy is consulted on each call, so children added later still count.
        return this.strategy.isAvailable(this.badges.snapshot());
    }

    @Override
    public void setBadge(final String activity, final int count) {
        this.strategy.setBadge(this.badges.snapshot(), activity, count);
    }

    @Override
    public void addChild(final Inflatable item) {
        if (item instanceof BadgeCapability) {
            // A child that implements both interfaces is treated as a badge provider only.
            this.badges.add((BadgeCapability) item);
        } else if (item instanceof BadgeCapabilityStrategy) {
            // The last strategy child added replaces any earlier one.
            this.strategy = (BadgeCapabilityStrategy) item;
        } else {
            if (DebugLog.isLoggable("BadgeCapabilityImpl", Log.WARN))
                DebugLog.warn("BadgeCapabilityImpl", "addItem() doens't support "
                        + item.getClass());
        }
    }

    @Override
    public void onChildrenDone() {
    }
}
