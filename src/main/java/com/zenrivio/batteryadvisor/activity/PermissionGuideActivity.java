/*
 * Shows a guide screen that lists the permissions and special access the caller asks for, then
 * returns to the caller when its center button is tapped. onCreate reads the intent extras:
 * runtime permissions, filtered to the ungranted ones and grouped into permission group names by
 * PermissionUtils, three flags for special access, and title, summary and description texts.
 * bindViews then fills the layout: the texts, one row per group, then one row per set flag. The
 * button returns RESULT_OK with a bundle that marks the user's choice.
 */
package com.zenrivio.batteryadvisor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.utils.PermissionUtils;

@SuppressLint("InlinedApi")
public class PermissionGuideActivity extends BaseActivity implements
		ActionBarExempt {
	private Button centerButton = null;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private TextView summaryView = null;
	private ViewGroup permissionContainer = null;
	private Intent intent = null;
	private String titleText;
	private String descriptionText;
	private String summaryText;
	private String[] permissions;
	private boolean modifySystemSettings = false;
	private boolean drawOverOtherApps = false;
	private boolean accessAppUsage = false;

	/**
	 * Maps six platform permission groups to label strings; any other or empty name gives 0, which
	 * createPermissionView treats as having no label.
	 */
	private Integer getPermissionLabelRes(String groupName) {
		int labelRes = 0;
		if (!TextUtils.isEmpty(groupName)) {
			if (groupName.equals(Manifest.permission_group.CONTACTS)) {
				labelRes = R.string.permission_contacts;
			} else if (groupName.equals(Manifest.permission_group.CAMERA)) {
				labelRes = R.string.permission_camera;
			} else if (groupName.equals(Manifest.permission_group.LOCATION)) {
				labelRes = R.string.permission_location;
			} else if (groupName.equals(Manifest.permission_group.SMS)) {
				labelRes = R.string.permission_SMS;
			} else if (groupName.equals(Manifest.permission_group.STORAGE)) {
				labelRes = R.string.permission_storage;
			} else if (groupName.equals(Manifest.permission_group.PHONE)) {
				labelRes = R.string.permission_phone;
			} 
		}
		return labelRes;
	}

	/**
	 * Maps the same six groups to icons and gives 0 for any other name; createPermissionView skips
	 * only a null icon, so 0 is still set.
	 */
	private Integer getPermissionIconRes(String groupName) {
		int iconRes = 0;
		if (!TextUtils.isEmpty(groupName)) {
			if (groupName.equals(Manifest.permission_group.CONTACTS)) {
				iconRes = R.drawable.ic_permission_contacts;
			} else if (groupName.equals(Manifest.permission_group.CAMERA)) {
				iconRes = R.drawable.ic_camera;
			} else if (groupName.equals(Manifest.permission_group.LOCATION)) {
				iconRes = R.drawable.ic_permission_location;
			} else if (groupName.equals(Manifest.permission_group.SMS)) {
				iconRes = R.drawable.ic_permission_sms;
			} else if (groupName.equals(Manifest.permission_group.STORAGE)) {
				iconRes = R.drawable.ic_permission_storage;
			} else if (groupName.equals(Manifest.permission_group.PHONE)) {
				iconRes = R.drawable.ic_permission_phone;
			}
		}
		return iconRes;
	}

	@Override
	protected void onCreate(Bundle b) {
		// The window feature has to be requested before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(b);
		intent = getIntent();
		// This local array shadows the field; the field is set only when the filtered list is not
		// null, and otherwise stays null so that no group rows are added.
		String[] permissions = intent.getStringArrayExtra("permissions");
		if (permissions != null && permissions.length > 0) {
			String[] grps = PermissionUtils
					.filterUngranted(this, permissions);
			if (grps != null) {
				this.permissions = PermissionUtils
						.groupPermissions(grps, null).keySet()
						.toArray(new String[0]);
			}
		}
		modifySystemSettings = intent.getBooleanExtra(
				"modify_system_settings", false);
		drawOverOtherApps = intent.getBooleanExtra(
				"draw_over_other_apps", false);
		accessAppUsage = intent.getBooleanExtra(
				"access_app_usage", false);
		titleText = intent.getStringExtra("title");
		summaryText = intent.getStringExtra("summary");
		descriptionText = intent.getStringExtra("description");
		setContentView(R.layout.permission_guide);
		permissionContainer = (ViewGroup) findViewById(R.id.permissions);
		centerButton = (Button) findViewById(R.id.permission_centerBtn);
		titleView = (TextView) findViewById(R.id.permission_title);
		descriptionView = (TextView) findViewById(R.id.permission_desc);
		summaryView = (TextView) findViewById(R.id.permission_summary);
		// Needs the views found above and the texts and flags read from the intent.
		bindViews();
		if (centerButton != null) {
			centerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The result carries a bundle under "tuorial_call_back" whose
					// "tuorial_user_option" is true.
					Intent data = new Intent();
					Bundle returnValue = new Bundle();
					returnValue.putBoolean("tuorial_user_option", true);
					data.putExtra("tuorial_call_back", returnValue);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	}

	/**
	 * Fills the layout in a fixed order: title, description, group rows, the settings, overlay and
	 * usage rows, then summary. A null or empty text hides its view instead of showing it blank.
	 */
	public void bindViews() {
		if (!TextUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(descriptionText)) {
			descriptionView.setText(descriptionText);
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		if (permissions != null) {
			for (String groupName : permissions) {
				Integer nameRes = getPermissionLabelRes(groupName);
				Integer iconRes = getPermissionIconRes(groupName);
				View itemView = createPermissionView(nameRes, iconRes);
				permissionContainer.addView(itemView);
			}
		}
		if (modifySystemSettings) {
			View itemView = createPermissionView(R.string.permission_write_system_settings, R.drawable.ic_permission_settings);
			permissionContainer.addView(itemView);
		}
		if (drawOverOtherApps) {
			View itemView = createPermissionView(R.string.permission_draw_overlay, R.drawable.ic_permission_alerts);
			permissionContainer.addView(itemView);
		}
		if (accessAppUsage) {
			View itemView = createPermissionView(R.string.permission_name_app_usage, R.drawable.ic_permission_appusage);
			permissionContainer.addView(itemView);
		}
		if (!TextUtils.isEmpty(summaryText)) {
			summaryView.setText(summaryText);
			summaryView.setVisibility(View.VISIBLE);
		} else {
			summaryView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates with the container for layout params but does not attach; the caller adds the row.
	 */
	private View createPermissionView(Integer nameRes, Integer iconRes) {
		View itemView = LayoutInflater.from(this).inflate(
				R.layout.permission_guide_item, permissionContainer, false);
		TextView labelView = (TextView) itemView
				.findViewById(R.id.lable);
		if (nameRes != null && nameRes != 0) {
			labelView.setText(nameRes);
		}
		ImageView imageView = (ImageView) itemView
				.findViewById(R.id.image);
		if (iconRes != null) {
			imageView.setImageResource(iconRes);
		}
		return itemView;
	}

	@Override
	protected void onDestroy() {
		// Drops the button's listener, which is an anonymous class holding this activity.
		if (centerButton != null) {
			centerButton.setOnClickListener(null);
		}
		super.onDestroy();
	}
}
