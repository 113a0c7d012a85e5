package com.zenrivio.batteryadvisor.rank;

import android.content.Context;

import java.util.List;

/**
 * Supplies the apps that drain the battery, most draining first.
 */
public interface DrainInfoSource {
    List<AppPowerUsage> getDrainInfos(Context context);
}
