/*
 * Report strategy that forwards each report at once to every channel, in the collection's
 * iteration order. An empty collection sends nothing. The inflation constructor ignores its
 * arguments.
 */
package com.zenrivio.core;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.channel.ReportChannel;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.report.Report;

import java.util.Collection;

public class LazyReportStrategy implements ReportStrategy, Inflatable {

	public LazyReportStrategy(Context context, AttributeSet attrs){
	}
	
    @Override
    public void dispatch(Collection<ReportChannel> channels, Report report) {
        for(ReportChannel channel : channels){
            channel.sendReport(report);
        }
    }

}
