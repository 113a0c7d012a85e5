package com.zenrivio.storageclean;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields, so the storage part's
 * singletons, which hold the context they were made with (and its databases), are dropped before a
 * test, as a new process would start without them.
 */
public final class FreshProcess {
    private static final String[][] SINGLETONS = {
            {"com.zenrivio.storageclean.SCManager", "instance"},
            {"com.zenrivio.cleaner.storage.appjunkfile.AppJunkFileManager", "instance"},
            {"com.zenrivio.residualfiles.ResidualFileManager", "instance"},
            {"com.zenrivio.residualfiles.storage.ResidualFileDbHelper", "sInstance"},
            {"com.zenrivio.datacollection.filedata.DataCollectionDbHelper", "instance"},
    };

    public static void start() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
