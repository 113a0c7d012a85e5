/*
 * Base for named storages: keeps the application context and name, holds change listeners in a
 * WeakItemList, and hands change notifications to TaskRunner.post. On upgrade it fills in default
 * values from the attributes opened under the storage's own name, writing them through a
 * SettingBatchWriter so that keys already present keep their values.
 */
package com.zenrivio.config;

import android.content.Context;

import com.zenrivio.attributes.AttributesManagerDelegate;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.concurrent.WeakItemList;

import java.util.Collection;

public abstract class BaseStorage implements Storage {

    protected final Context context;
    private final String name;
    private final WeakItemList<ChangeListener> listeners = new WeakItemList<ChangeListener>();

    public BaseStorage(Context context, String name) {
        // Keeping only the application context stops a passed Activity from being held by the
        // storage.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void onUpgrade(int oldVer, int newVer) {
        applyDefaults();
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners(final String key){
        // The listeners are read when the change is reported, and the posted task loops over that
        // collection rather than the live list; nothing is posted when it is empty.
        final Collection<ChangeListener> items = listeners.snapshot();
        if (!items.isEmpty()) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    for (ChangeListener item : items) {
                        item.onChanged(BaseStorage.this, key);
                    }
                }
            });
        }
    }

    protected final void applyDefaults() {
        SettingBatchWriter w = new SettingBatchWriter(context);
        // The writer edits whichever storage the lookup returns for this name, with override
        // false.
        w.writeAttributes(name, new AttributesManagerDelegate(context).openAttributes(name), false);
        w.flush();
    }
}
