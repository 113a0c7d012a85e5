/*
 * Routes reports to channels through strategies collected during XML inflation. addChild sorts
 * inflated children into a strategy list and a channel list. report then hands each non-null
 * report to every strategy together with the whole channel list. reportEvent bypasses the
 * strategies and directly configures ready GA or AppsFlyer channels. The delegate registers under
 * the key "mfe.reporting".
 */
package com.zenrivio.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.channel.AppsFlyerReportChannel;
import com.zenrivio.channel.GAReportChannel;
import com.zenrivio.channel.ReportChannel;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;
import com.zenrivio.report.Report;

import java.util.Iterator;
import java.util.LinkedList;

public class ReportManagerImpl implements ReportManager, FrameworkDelegate,
        XmlInflater.InflateListener<Inflatable> {

    /**
     * Strategies and channels keep inflation order. Both lists are filled only through addChild.
     */
    private final LinkedList<ReportStrategy> reporters = new LinkedList<ReportStrategy>();
    private final LinkedList<ReportChannel> channels = new LinkedList<ReportChannel>();
    /**
     * Holds the application context rather than the one passed in, so the manager does not keep an
     * Activity alive.
     */
    Context appContext;

    public ReportManagerImpl(Context context) {
        // Delegates with null attributes, which the two-argument constructor never reads.
        this(context, null);
    }

    public ReportManagerImpl(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String getKey() {
        return "mfe.reporting";
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void report(Report report) {
        // A null report is dropped silently. Otherwise every strategy sees the same channel list:
        // with two LazyReportStrategy entries and three channels, each report reaches each channel
        // twice, giving six sends.
        if (report != null) {
            Iterator<ReportStrategy> iter = reporters.iterator();
            for (; iter.hasNext();) {
                iter.next().dispatch(channels, report);
            }
        }
    }

    @Override
    public void addChild(Inflatable item) {
        // The strategy check comes first, so an item that is both a strategy and a channel is
        // added only as a strategy.
        if (item instanceof ReportStrategy) {
            if (DebugLog.isLoggable("ReportManager", Log.INFO)) {
                DebugLog.info("ReportManager", "addItem[ " + item.toString() + " ]");
            }
            reporters.add((ReportStrategy)item);
        } else if (item instanceof ReportChannel) {

            channels.add((ReportChannel)item);
            if (DebugLog.isLoggable("ReportManager", Log.INFO)) {
                DebugLog.info("ReportManager", "addItem[ " + item.toString() + " ]");
            }
        } else {
            if (DebugLog.isLoggable("ReportManager", Log.WARN)) {
                DebugLog.warn("ReportManager",
                        "addItem() doens't support " + item.getClass().getName());
            }
        }
    }

    @Override
    public void onChildrenDone() {
    }

    @Override
    public void reportEvent(String source, String event, int events) {
        // The source match is exact and case-sensitive: "ga" or any other source configures
        // nothing. Channels that are not ready are skipped for both sources.
        for (ReportChannel reportChannelIterator : channels) {
            if ((reportChannelIterator.isReady()) && ("GA".equals(source))
                    && (reportChannelIterator instanceof GAReportChannel)) {
                GAReportChannel gReport = (GAReportChannel)reportChannelIterator;
                gReport.configure(appContext, event, events);
            } else if ((reportChannelIterator.isReady()) && ("AF".equals(source))
                    && (reportChannelIterator instanceof AppsFlyerReportChannel)) {
                AppsFlyerReportChannel appsFlyerReport = (AppsFlyerReportChannel)reportChannelIterator;
                // AppsFlyer channels receive only the event name. The events count is used only
                // for GA.
                appsFlyerReport.initialize(appContext, event);
            }
        }
    }
}
