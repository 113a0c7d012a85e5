/*
 * Activity that shows a ListView found under android.R.id.list. It inflates a default list layout
 * when an adapter or restored state arrives before any content has been set. Each content change
 * looks up the list again, attaches the empty view and the click listener, puts back the stored
 * adapter after the first time, and posts a focus request that onDestroy cancels. Subclasses react
 * to taps by overriding handleItemClick.
 */
package com.zenrivio.app;

import com.zenrivio.batteryoptimizer.R;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;


public class PluginListActivity extends BaseActivity {
    /**
     * The cast to ListView holds because this listener is attached only to the list view, in
     * onContentChanged.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClick((ListView)parent, view, position, id);
        }
    };

    private ListView listView;
    private ListAdapter listAdapter;
    private Handler handler = new Handler();
    private boolean contentShown = false;
    /**
     * The focus request is posted rather than made directly. onDestroy removes it so it cannot run
     * after the activity is gone.
     */
    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    public PluginListActivity() {
    }

    public void setListAdapter(ListAdapter adapter) {
        synchronized(this) {
            // ensureList may call setContentView, which runs onContentChanged and assigns listView
            // before it is used below. If content was already shown, that callback calls back into
            // this method; synchronized(this) is reentrant, so the nested call doesn't block.
            ensureList();
            this.listAdapter = adapter;
            listView.setAdapter(adapter);
            return;
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle a tap on a row.
     */
    protected void handleItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Creates the list before the superclass restores view state, so the restored state has a
        // ListView to go into.
        ensureList();
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.focusRunnable);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        this.listView = ((ListView)this.findViewById(android.R.id.list));
        if(this.listView != null) {
            View empty = this.findViewById(android.R.id.empty);
            if(empty != null) {
                this.listView.setEmptyView(empty);
            }

            this.listView.setOnItemClickListener(this.itemClickListener);
            // Skipped on the first content change, when contentShown is still false. On later
            // changes the newly found ListView gets the adapter stored earlier.
            if(this.contentShown) {
                this.setListAdapter(this.listAdapter);
            }

            this.handler.post(this.focusRunnable);
            this.contentShown = true;
        }
    }

    // Inflates the default list layout when no list view has been set yet.
    private void ensureList() {
        if(this.listView == null) {
            this.setContentView(R.layout.list_content);
        }

    }

}
