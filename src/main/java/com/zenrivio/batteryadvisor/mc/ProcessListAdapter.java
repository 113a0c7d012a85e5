/*
 * Binds rows of killable processes to a list. setData takes a process list and a parallel list of
 * item states. Each row shows the process's app icon, label and memory size, plus a checkbox that
 * is checked when the matching state is 1. The row count is cached and only refreshed by
 * notifyDataSetChanged, so setData must run before the list shows anything.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.AppIconLoader;

import java.util.List;

public class ProcessListAdapter extends BaseAdapter {
    /**
     * Stays 0 until notifyDataSetChanged sees a non-null process list.
     */
    private int count = 0;
    private Context context;
    private LayoutInflater inflater;

    List<ProcessKiller.KillableProcess> processes;
    /**
     * Indexed in step with processes, so it must hold at least as many entries as processes for
     * every row to bind.
     */
    List<MainMcFragment.ItemState> selections;

    @Override
    public Object getItem(int position) {
        return getProcessAt(position);
    }

    public ProcessListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<ProcessKiller.KillableProcess> processes, List<MainMcFragment.ItemState> selections) {
        this.processes = processes;
        this.selections = selections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return this.count;
    }

    public ProcessKiller.KillableProcess getProcessAt(int location) {
        // Returns null for a null or empty list, or for a position at or past the end, instead of
        // throwing.
        if (processes != null && processes.size() > 0 && location < processes.size()) {
            ProcessKiller.KillableProcess process = processes.get(location);
            return process;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // With a null list the count is left as it was and the list view is not told to refresh.
        if(processes != null) {
            this.count = processes.size();
            super.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        try {
            final ViewHolder holder;
            if (convertView == null) {
                v = inflater.inflate(R.layout.mc_item,parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.iv_app_icon);
                holder.nameView = (TextView) v.findViewById(R.id.tv_app_name );
                holder.drainView = (TextView) v.findViewById(R.id.tv_memory_drain);
                holder.checkBox = (CheckBox)v.findViewById(R.id.cb_choose);
                DebugLog.debug("position", "holder.needInflate =" + holder.needInflate + ";position = " + position);
                holder.needInflate = false;
                v.setTag(holder);
            }  else
            {
                // A recycled row whose holder has needInflate set gets a fresh layout instead of
                // being rebound.
                if (((ViewHolder) convertView.getTag()).needInflate) {

                    v = inflater.inflate(R.layout.mc_item, parent,false);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) v.findViewById(R.id.iv_app_icon);
                    holder.nameView = (TextView) v.findViewById(R.id.tv_app_name);
                    holder.drainView = (TextView) v.findViewById(R.id.tv_memory_drain);
                    holder.checkBox= (CheckBox)v.findViewById(R.id.cb_choose);
                    holder.needInflate = false;
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }
            if(position < processes.size()) {
                ProcessKiller.KillableProcess process = processes.get(position);

                // The icon comes from the first package of the first process in the entry.
                String pkgName = process.processes.get(0).pkgList[0];
                Drawable icon = AppIconLoader.getAppIcon(context, pkgName);
                if(icon != null) {
                    holder.icon.setImageDrawable(icon);
                }
                holder.nameView.setText(process.label);


                // totalPss is divided by 1024 before formatting. For example, 204800 gives 200 and
                // the MB form, while 2097152 gives 2048 and the GB form showing 2.
                holder.drainView.setText(String.format(context.getString(R.string.mc_free_memory), MemorySizeFormatter.formatSize(context, process.totalPss/1024)));
                // The checkbox is set on every bind, in both branches, because a recycled row
                // keeps the previous row's checked state.
                if(selections.get(position).state == 1) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } catch (Exception e) {
            // Any exception while binding is logged, and the row is returned as far as it was
            // filled.
            DebugLog.errorThrowable("MCAppListAdapter", "Exception", e);
        }
        return v;
    }

    class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView drainView;
        CheckBox checkBox;
        boolean needInflate;
    }
}
