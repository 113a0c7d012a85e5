/*
 * Shows one list row per AppPowerUsage entry, with the app icon looked up by package name and,
 * when the entry's uid is positive, a text built by formatting that uid through
 * DurationFormatter.formatMinutes. setRanks swaps in a whole new list and invalidates the data
 * set. getView inflates a row only when none is recycled and caches its child views in a
 * ViewHolder kept in the row's tag.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.common.res.R;

import java.util.List;

public class AppRankAdapter extends BaseAdapter {

	/**
	 * Application context, so the adapter keeps no reference to an activity passed in.
	 */
	private Context context;
	private List<AppPowerUsage> ranks;
	
	public AppRankAdapter(Context ctx) {
		this.context = ctx.getApplicationContext();
	}
	
	/**
	 * The given list reference is kept as is, and passing null makes the adapter report zero rows.
	 */
	public void setRanks(List<AppPowerUsage> ranksList) {
		this.ranks = ranksList;
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		// No list counts as empty.
		return (ranks == null) ? 0 : ranks.size();
	}

	public AppPowerUsage getRank(int position) {
		// Returns null only when no list is set; otherwise List.get throws for a position outside
		// the list.
		return (ranks == null) ? null : ranks.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getRank(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across setRanks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// Only a freshly inflated row pays for the findViewById lookups; recycled rows reuse the
		// holder from their tag.
		if(convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.fragment_horizontallist_item, parent, false);
			
			holder.divider = convertView.findViewById(R.id.view_divid);
			holder.icon = (ImageView)convertView.findViewById(R.id.iv_app_icon);
			holder.statusIcon = (ImageView)convertView.findViewById(R.id.iv_app_status);
			holder.extendTime = (TextView)convertView.findViewById(R.id.iv_extend_time_main);
			
			convertView.setTag(holder);
		} else {
			
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		// Position 0 hides its divider, and every other position shows it, since a recycled
		// first-row view may be reused at other positions.
		if(position == 0) {
			holder.divider.setVisibility(android.view.View.GONE);
		} else {
			holder.divider.setVisibility(android.view.View.VISIBLE);
		}
		
		AppPowerUsage ai = getRank(position);
		Resources rs = context.getResources();
		
		holder.icon.setImageDrawable(ApplicationUtils.getAppIcon(context, ai.getPackageName()));
		// Visibility is set in both branches because a recycled row may arrive hidden or shown.
		// For example, uid 45 shows formatMinutes(45) in the string, while uid 0 hides the text.
		if(ai.getUid() <= 0) {
			holder.extendTime.setVisibility(android.view.View.GONE);
		} else {
			holder.extendTime.setVisibility(android.view.View.VISIBLE);
			String extendTime = String.format(rs.getString(R.string.apllication_extend_time_horizontal), DurationFormatter.formatMinutes(ai.getUid()));
			holder.extendTime.setText(extendTime);
			
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views so lookups run once per inflated row.
	 */
	class ViewHolder {
		public ImageView icon;
		public ImageView statusIcon;
		public TextView extendTime;
		public View divider;
	}

}
