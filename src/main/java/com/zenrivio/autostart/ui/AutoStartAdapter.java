/*
 * Shows the apps held in a map keyed by package name as rows with an icon, a label and a check
 * box, and turns each box change into an enable or disable call on AutoStartManager. Positions map
 * to entries through the map's key order, so rows follow whatever order the map iterates in. A row
 * click and a direct box tap share one path: clicking the row flips the box, which fires the
 * listener, which calls the manager and then writes the new flag back into the map entry.
 */
package com.zenrivio.autostart.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.autostart.AutoStartInfo;
import com.zenrivio.autostart.AutoStartManager;
import com.zenrivio.batteryoptimizer.res.R;
import com.zenrivio.utils.AppIconLoader;

import java.util.Map;

public class AutoStartAdapter extends BaseAdapter {

    private Context context;
    /**
     * Keyed by package name; may be null, in which case the list shows no rows.
     */
    private Map<String, AutoStartInfo> items;

    public AutoStartAdapter(Context context, Map<String, AutoStartInfo> items) {
        this.context = context.getApplicationContext();
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Finds the entry by copying the key set to an array and taking the key at this index, so the
     * result depends on the map's iteration order; a position at or past the size gives null.
     */
    public AutoStartInfo getItemAt(int position) {
        AutoStartInfo item = null;
        if(items != null && items.size() > position) {
            Object obj = items.get(items.keySet().toArray()[position]);
            if(obj != null && obj instanceof AutoStartInfo) {
                item = (AutoStartInfo) obj;
            }
        }
        return item;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View baseView = null;
        baseView = inflateItemView(position, parent);
        bindView(new ViewHolder(), baseView, position);
        return baseView;
    }

    private void bindView(ViewHolder holder, View baseView, int position) {
        holder.icon = (ImageView) baseView.findViewById(R.id.icon);
        holder.label = (TextView) baseView.findViewById(R.id.name);
        holder.checkBox = (CheckBox) baseView.findViewById(R.id.check);

        AutoStartInfo item = getItemAt(position);
        if(item != null) {
            holder.icon.setImageDrawable(AppIconLoader.getAppIcon(context, item.packageName));
            holder.label.setText(item.label);
            // The box state is set before the listener is attached, so showing a stored value does
            // not trigger an enable or disable call.
            holder.checkBox.setChecked(item.enabled);
            holder.checkBox.setEnabled(true);
            holder.checkBox.setOnCheckedChangeListener(new ItemCheckListener(item));
            // Clicking anywhere on the row toggles the box; the resulting check change goes
            // through ItemCheckListener, so the manager is updated the same way as a direct tap.
            baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox)v.findViewById(R.id.check);
                    if(box != null) {
                        if(box.isChecked()) {
                            box.setChecked(false);
                        } else {
                            box.setChecked(true);
                        }
                    }
                    
                }
            });
        }

        baseView.setTag(holder);
    }

    private View inflateItemView(int position, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.autostart_itemview, parent, false);
    }

    /**
     * Updates the cached entry in place so a later rebind shows the new state; unknown package
     * names are ignored.
     */
    public void setItemChecked(String pkgName, boolean checked) {
        if(items != null && items.containsKey(pkgName)) {
            AutoStartInfo info = items.get(pkgName);
            info.enabled = checked;
            items.put(pkgName, info);
        }
    }

    static class ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView label;
    }

    class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {

        private AutoStartInfo entry;

        public ItemCheckListener(AutoStartInfo entry) {
            this.entry = entry;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Entries with an empty package name are skipped, so neither a manager call nor a map
            // update happens for them.
            String pkgName = this.entry.packageName;
            if(!TextUtils.isEmpty(pkgName)) {
                if(isChecked) {
                    AutoStartManager.getInstance(context).enable(pkgName);
                    setItemChecked(pkgName, isChecked);
                } else {
                    AutoStartManager.getInstance(context).disable(pkgName);
                    setItemChecked(pkgName, isChecked);
                }
            }
        }
    }
}
