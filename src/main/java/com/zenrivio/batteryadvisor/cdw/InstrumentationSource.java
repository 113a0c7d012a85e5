/*
 * Supplies app records for upload, says whether a send is due, and is told after a successful
 * upload.
 */
package com.zenrivio.batteryadvisor.cdw;

import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

public interface InstrumentationSource extends Inflatable {
	Collection<InstrumentationInfo> getInstrumentationInfos();
	boolean shouldSend();
    void onSent();
}
