package com.zenrivio.batteryadvisor.status;

import android.graphics.drawable.Drawable;

/**
 * One thing the home page's boost would clean: a killable process (key is its package), a
 * battery saving (key is the setting) or a storage junk category (with its icon), and its size.
 */
public class StatusItem {
    final String key;
    final Drawable icon;
    final String name;
    final long size;

    public StatusItem(String key, String name, long size) {
        this.key = key;
        this.icon = null;
        this.name = name;
        this.size = size;
    }

    public StatusItem(Drawable icon, String name, long size) {
        this.key = name;
        this.icon = icon;
        this.name = name;
        this.size = size;
    }
}
