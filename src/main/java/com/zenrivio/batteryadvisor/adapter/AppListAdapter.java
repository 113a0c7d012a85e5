/*
 * Adapts a list of AppPowerUsage, with a CheckState list matched to it by index, to check-box
 * rows. setData swaps both lists and refreshes the list view. getView reuses a row only if it
 * carries a ViewHolder not marked removed. It then fills the icon, name and gained time through
 * HogAppAdapter.bindApp and sets the check box from the state at the same position.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.fragment.VerticalRankFragment2;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.resources.battery.R;

import java.util.List;

/**
 * The hog apps list of system-app builds (VerticalRankFragment2): each row's check box shows its
 * CheckState (1 checked for stopping, 0 kept).
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private List<AppPowerUsage> apps;
    /**
     * Read by index alongside apps; it may be null or shorter than apps, and those rows show
     * unchecked.
     */
    private List<VerticalRankFragment2.CheckState> states;

    /**
     * The row's views; removed marks a row whose app was just stopped, so it is not reused.
     */
    public static class ViewHolder {
        public TextView nameText;
        public CheckBox checkBox;
        public boolean removed;
    }

    public AppListAdapter(Context context) {
        // Only the application context is kept, so the adapter holds no reference to the activity
        // that made it.
        this.context = context.getApplicationContext();
    }

    public void setData(List<AppPowerUsage> apps, List<VerticalRankFragment2.CheckState> states) {
        this.apps = apps;
        this.states = states;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first setData, apps is null and the list shows no rows.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not tied to an app across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
        // A recycled row with no ViewHolder tag, or one marked removed, is not reused; a fresh row
        // is inflated and tagged with a new holder.
        if (holder == null || holder.removed) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hog_app_item, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_app_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_close_checkbox);
            convertView.setTag(holder);
        }
        HogAppAdapter.bindApp(context, convertView, apps.get(position));
        // Example: with three states, position 4 shows unchecked, while a state of 1 at position 2
        // shows checked. The box is set on every bind because a recycled row keeps the previous
        // app's check.
        holder.checkBox.setChecked(states != null && position < states.size() && states.get(position).state == 1);
        return convertView;
    }
}
