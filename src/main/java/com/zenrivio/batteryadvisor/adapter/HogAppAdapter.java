/*
 * Shows ranked AppPowerUsage entries as rows with icon, name and the time that stopping the app
 * gains. setData replaces the list and refreshes the list view, and getView fills each row through
 * the static bindApp. AppListAdapter calls that same helper for its check-box rows, so both lists
 * format a row the same way.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.resources.battery.R;

import java.util.List;

/**
 * Vertical list of the ranked hog apps: icon, name, the time stopping it gains and the check box
 * VerticalRankFragment toggles on a tap.
 */
public class HogAppAdapter extends BaseAdapter {
    /**
     * Only the application context is kept, so the adapter holds no reference to the activity.
     */
    private final Context context;
    private List<AppPowerUsage> apps;

    public HogAppAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setData(List<AppPowerUsage> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before setData is called, the list shows no rows.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, because bindApp rewrites the icon, name, time text
        // and time visibility every time.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hog_app_item, parent, false);
        }
        bindApp(context, convertView, apps.get(position));
        return convertView;
    }

    /**
     * The uid holds the minutes stopping the app gains; zero or less hides the time.
     */
    static void bindApp(Context context, View row, AppPowerUsage app) {
        ((ImageView) row.findViewById(R.id.iv_app_icon)).setImageDrawable(
                ApplicationUtils.getAppIcon(context, app.getPackageName()));
        ((TextView) row.findViewById(R.id.tv_app_name)).setText(
                ApplicationUtils.getAppName(context, app.getPackageName()));
        // Looked up on every bind; this row layout uses no holder cache.
        TextView time = (TextView) row.findViewById(R.id.tv_extend_time);
        // Example: a uid of 45 shows the string with DurationFormatter.formatMinutes(45); a uid of
        // 0 or -1 hides the field. The GONE branch matters because a recycled row would otherwise
        // still show the previous app's time.
        if (app.getUid() > 0) {
            time.setText(context.getString(R.string.apllication_extend_time_horizontal,
                    DurationFormatter.formatMinutes(app.getUid())));
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }
    }
}
