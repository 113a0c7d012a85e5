/*
 * A list view that fills itself at construction: it asks AutoStartManager for the auto-start apps
 * and sets an AutoStartAdapter over that map, so inflating it from a layout is enough to show the
 * list.
 */
package com.zenrivio.autostart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.zenrivio.autostart.AutoStartManager;

public class AutoStartListView extends ListView {

    public AutoStartListView(Context context) {
        this(context, null);
    }

    public AutoStartListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoStartListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Context ctx = context.getApplicationContext();
        AutoStartManager manager = AutoStartManager.getInstance(context);
        AutoStartAdapter adapter = new AutoStartAdapter(ctx, manager.getAutoStartApps());
        setAdapter(adapter);
    }
}
