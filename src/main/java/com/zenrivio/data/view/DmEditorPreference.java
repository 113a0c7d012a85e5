/*
 * Edits a data limit entered as a whole number of megabytes or gigabytes and stores it as a byte
 * count, a long under the preference key in DataStorageSettings. Only the key "monthly_bandwidth"
 * reads a stored value; any other key is treated as 0 bytes. The summary and the dialog's initial
 * text convert bytes back with the same rule, showing gigabytes only when the megabyte count is
 * above 1024 and an exact multiple of it. Confirming parses the text, scales it by the chosen unit
 * and, if the result is positive, stores it, tells any change listener and refreshes the summary.
 * SavedState carries an open dialog across state saves so it is reopened on restore.
 */
package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.module.resources.R;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DmEditorPreference extends ListPreference {
	private Context context = null;

	private Dialog dialog = null;
	private EditText editText = null;

	private Spinner unitSpinner = null;

	// 0: megabytes, 1: gigabytes
	private int selectedUnit = 0;

	/**
	 * Static, so each construction rebuilds it from that instance's context and all instances
	 * share the latest array; its indices 0 and 1 match selectedUnit.
	 */
	private static String[] unitLabels = null;

	public DmEditorPreference(Context context) {
		super(context);
		this.context = context;

		unitLabels = new String[] { this.context.getString(R.string.dm_unit_MB),
				this.context.getString(R.string.dm_unit_GB) };

	}

	public DmEditorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		unitLabels = new String[] { this.context.getString(R.string.dm_unit_MB),
				this.context.getString(R.string.dm_unit_GB) };
	}

	@Override
	public void onClick() {
		showDialog(null);
	}

	@Override
	public void onActivityDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public CharSequence getSummary() {
		long bytes = getBandwidthLimit();

		if (bytes == -1L) {
			return context.getString(R.string.dm_settings_limit_summary_not_set);
		} else {
			int unitIndex = 0;
			// Whole megabytes, truncated: 1.5 MB worth of bytes shows as 1.
			long value = (bytes / (1024L * 1024L));
			// 2147483648 bytes is 2048 MB and becomes 2 GB; exactly 1024 MB stays "1024 MB"
			// because the test is strictly greater; 1536 MB stays in megabytes.
			if (value > 1024L && value % 1024L == 0) {
				value = value / 1024L;
				unitIndex = 1;
			}
			return (String
					.format(context.getString(R.string.dm_settings_limit_summary,
							String.valueOf(value) + " " + unitLabels[unitIndex])));
		}

	}

	@SuppressLint("InflateParams")
	protected void showDialog(Bundle state) {
		ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View sView = inflater.inflate(R.layout.dm_preference_editor, null);
		builder.setView(sView);

		editText = (EditText) sView.findViewById(R.id.editor);
		if (editText.getText() != null) {
			editText.setSelection(editText.getText().length());
		}
		unitSpinner = (Spinner) sView.findViewById(R.id.unit);
		Button leftBtn = (Button) sView.findViewById(R.id.leftBtn);
		Button rightBtn = (Button) sView.findViewById(R.id.rightBtn);

		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DmEditorPreference preference = DmEditorPreference.this;
				try {
					// Empty or non-numeric text throws NumberFormatException, which is caught and
					// logged; the dialog is cancelled either way.
					long limit = Long.valueOf(editText.getText().toString());

					if (selectedUnit == 1) {
						// limit is a long, so the product is computed as a long: 5 in gigabytes
						// becomes 5368709120 bytes and 5 in megabytes becomes 5242880.
						limit = limit * 1024 * 1024 * 1024L;
					} else {
						limit = limit * 1024 * 1024L;
					}
					// Zero and negative entries are ignored and nothing is stored.
					if (limit > 0) {
						preference.getSharedPreferences().edit().putLong(preference.getKey(), limit);
						preference.getSharedPreferences().edit().commit();
						DataStorageSettings.setLong(context, preference.getKey(), limit);

						Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
						if (listener != null) {
							// The listener gets the byte count after it is stored, and its return
							// value is ignored.
							listener.onPreferenceChange(preference, limit);
						}
						preference.setSummary(getSummary());
					}

				} catch (Exception ex) {
					DebugLog.debugThrowable(DmEditorPreference.class.getSimpleName(), "", ex);
				}

				dialog.cancel();
			}
		});

		// Spinner positions follow unitLabels, so position 0 is megabytes and 1 is gigabytes,
		// matching selectedUnit.
		ArrayAdapter<String> aa = new TextSpinnerAdapter<String>(context, unitLabels);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSpinner.setAdapter(aa);

		long bytes = getBandwidthLimit();
		int unitIndex = 0;

		// An unset limit shows an empty field rather than -1.
		if (bytes == -1L) {
			editText.setText("");
		} else {
			long value = (bytes / (1024L * 1024L));
			// Same rule as getSummary, so the dialog opens in the unit the summary shows.
			if (value > 1024L && value % 1024L == 0) {
				editText.setText(String.valueOf(value / 1024L));
				editText.setSelection(editText.getText().length());
				unitIndex = 1;
			} else {
				editText.setText(String.valueOf(value));
				editText.setSelection(editText.getText().length());
			}
		}

		// Shows the unit matching the prefilled number; selectedUnit changes only through the
		// listener attached below.
		unitSpinner.setSelection(unitIndex);

		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedUnit = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the spinner's current position when the selection is cleared.
				selectedUnit = unitSpinner.getSelectedItemPosition();
			}
		});

		builder.setTitle(getTitle());
		// The dialog itself is not cancelable; the key listener below cancels on any back key
		// event and returns false so the event is not consumed.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
				}
				return false;
			}
		});

		dialog = builder.create();
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.show();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Extra state is needed only for an open dialog; otherwise the plain superclass state is
		// saved.
		if (dialog == null || !dialog.isShowing()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.showing = true;
		myState.dialogState = dialog.onSaveInstanceState();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class check separates this SavedState from the plain state saved when no
		// dialog was open.
		if (state == null || !state.getClass().equals(DmEditorPreference.SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		if (myState.showing) {
			showDialog(myState.dialogState);
		}
	}

	// Only the monthly bandwidth key has a stored limit; -1 means not set
	private long getBandwidthLimit() {
		// Starting at 0 means keys other than "monthly_bandwidth" report 0 bytes, which the
		// summary shows as 0 megabytes.
		long limit = 0;
		if ("monthly_bandwidth".equals(getKey())) {
			limit = DataStorageSettings.getLong(context, getKey(), -1L);
		}
		return limit;
	}

	private static class SavedState extends Preference.BaseSavedState {
		boolean showing;
		Bundle dialogState;

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// Written after the superclass data in the order the Parcel constructor reads it back;
			// both sides must change together.
			dest.writeInt(showing ? 1 : 0);
			dest.writeBundle(dialogState);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel source) {
			super(source);
			showing = source.readInt() == 1;
			dialogState = source.readBundle();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
