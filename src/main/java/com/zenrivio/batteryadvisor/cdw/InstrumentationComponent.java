/*
 * Reads instrumentation settings from inflated XML attributes, collects the instrumentation
 * sources inflated as its children, and hands both to the shared InstrumentationManager. The
 * needed order is constructor, then addChild for each child, then initialize. Only sources
 * collected before initialize reach the manager. initialize pushes the URL, interval, time of day
 * and random offset into the manager, registers the sources and starts its timer.
 */
package com.zenrivio.batteryadvisor.cdw;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.component.Component;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class InstrumentationComponent implements Component, XmlInflater.InflateListener<Inflatable> {
    private final Context context;
    private String serverUrl = "https://instrumentation.example/apps/mobile/mms/submgr/AppInstru.asp";
    private long sendIntervalMillis = 86400000l;    // default is one day 86400 seconds
    private long startTimeOfDay = 0;                // start sending at midnight 00:00
    /**
     * Held in milliseconds; 86400000 ms is one day, used when the attribute is absent.
     */
    private long randomOffsetMillis = 86400000l;
    private final LinkedList<InstrumentationSource> items = new LinkedList<InstrumentationSource>();

    public InstrumentationComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Instrumentation);

        // Retrieve the values, defaultValue will be used if index doesn't exist
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int index = typedArray.getIndex(i);
            switch (index) {
                case 0: // server url
                    this.serverUrl = typedArray.getString(index);
                    break;
                case 3: // send interval, in seconds
                    // The attribute is in seconds, and the default passed is the current value in
                    // seconds, so an absent value stays one day; for example 3600 becomes
                    // 3,600,000 ms after the next line.
                    this.sendIntervalMillis = typedArray.getInteger(index, (int) (this.sendIntervalMillis / 1000));
                    this.sendIntervalMillis *= 1000;
                    break;
                case 5: // start time of day, "kk:mm"
                    String strTime = typedArray.getString(index);
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                        // Parsing with "kk:mm" gives epoch milliseconds on 1 January 1970 in the
                        // default time zone, and the modulo keeps only the time of day; for
                        // example "02:30" in UTC gives 9,000,000 ms. On a parse error, parse
                        // throws before the assignment, so the previous value is kept.
                        this.startTimeOfDay = sdf.parse(typedArray.getString(index)).getTime();
                        this.startTimeOfDay = this.startTimeOfDay % (24 * 3600 * 1000);
                    } catch (ParseException e) {
                        DebugLog.debugThrowable("InstrumentationComponent", "Error time format:" + strTime, e);
                    }
                    break;
                case 6: // random offset, in seconds
                    this.randomOffsetMillis = typedArray.getInteger(index, (int) (this.randomOffsetMillis / 1000));
                    this.randomOffsetMillis *= 1000;
                    break;
                default:
                    break;
            }
        }
        // recycle
        typedArray.recycle();
    }

    @Override
    public void initialize() {
        // Order matters in the manager: setSendTimeOfDay and setRandomOffset each apply the offset
        // and reschedule, so the random offset is added when setRandomOffset runs. Scheduling only
        // takes effect once start has created the timer.
        InstrumentationManager mgr = InstrumentationManager.getInstance(this.context);
        mgr.setUrl(this.serverUrl);
        mgr.setIntervalMillis(this.sendIntervalMillis);
        mgr.setSendTimeOfDay(this.startTimeOfDay);
        mgr.setRandomOffset(this.randomOffsetMillis);

        for (InstrumentationSource source : this.items) {
            mgr.addSource(source);
        }
        mgr.start();
    }

    @Override
    public void addChild(Inflatable item) {
        // Children that are not InstrumentationSource are dropped, and the warning is logged only
        // when that log level is enabled.
        if ( item instanceof InstrumentationSource ) {
            this.items.add((InstrumentationSource) item);
        } else if (DebugLog.isLoggable("InstrumentationComponent", Log.WARN)) {
            DebugLog.warn("InstrumentationComponent", "addItem() doens't support " + item.getClass().getName());
        }
    }

    @Override
    public void onChildrenDone() {
        // nothing: not used.
    }
}
