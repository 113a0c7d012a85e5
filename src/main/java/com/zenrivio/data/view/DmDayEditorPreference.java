/*
 * Lets the user pick a billing day of the month, 1 to 31, in a custom dialog and stores it as an
 * int under the preference key in DataStorageSettings, reading 1 when nothing is stored. Before
 * Honeycomb the dialog shows a text field; later versions show a NumberPicker, and the confirm
 * button reads whichever of the two was assigned. A confirmed day is stored, passed to any change
 * listener and shown in the summary. If the dialog is open when state is saved, SavedState records
 * that so onRestoreInstanceState can reopen it with the dialog's own saved state.
 */
package com.zenrivio.data.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.module.resources.R;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DmDayEditorPreference extends ListPreference {
	/**
	 * Kept so getSummary and the dialog can reach settings and resources.
	 */
	private Context context = null;

	private Dialog dialog = null;
	private EditText editText = null;

	private NumberPicker dayPicker = null;

	/**
	 * The confirm handler overwrites this from the active input before validating it.
	 */
	private int selectedDay = 1;

	public DmDayEditorPreference(Context context) {
		super(context);
		this.context = context;
	}

	public DmDayEditorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onClick() {
		showDialog(null);
	}

	@Override
	public void onActivityDestroy() {
		// Dismisses an open dialog when the hosting activity is destroyed, and clears the field so
		// onSaveInstanceState then sees no open dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public CharSequence getSummary() {
		int billingDay = DataStorageSettings.getInt(context, getKey(), 1);

		return (String.format(context
				.getString(R.string.dm_settings_billing_date_summary, String.valueOf(billingDay))));
	}

	protected void showDialog(Bundle state) {
		ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(context);

		LayoutInflater inflater = LayoutInflater.from(context);

		int billingDateDay = DataStorageSettings.getInt(context, getKey(), 1);

		View sView = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			sView = inflater.inflate(R.layout.dm_preference_day_picker, null);
			builder.setView(sView);
			editText = (EditText) sView.findViewById(R.id.editor);
			editText.setText(String.valueOf(billingDateDay));
			editText.setSelection(editText.getText().length());
		} else {
			sView = inflater.inflate(R.layout.dm_preference_number_picker, null);
			builder.setView(sView);
			dayPicker = (NumberPicker) sView.findViewById(R.id.numberPicker);
			dayPicker.setMaxValue(31);
			dayPicker.setMinValue(1);
			// No wrapping from 31 back to 1, and blocking descendant focus keeps the picker's
			// inner text field from taking typed input, so the value stays within 1 to 31.
			dayPicker.setWrapSelectorWheel(false);
			dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			dayPicker.setValue(billingDateDay);
			dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					selectedDay = newVal;
				}
			});
		}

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
				DmDayEditorPreference preference = DmDayEditorPreference.this;

				try {

					// editText is assigned only on the pre-Honeycomb path, so on later versions
					// this falls through to the picker value.
					if (editText != null) {
						// Empty or non-numeric text throws NumberFormatException, which the catch
						// below logs; the dialog is still cancelled afterwards.
						selectedDay = Integer.valueOf(editText.getText().toString());
					} else if (dayPicker != null) {
						selectedDay = dayPicker.getValue();
					}

					// A typed 0 or 32 is dropped silently and nothing is stored.
					if (selectedDay > 0 && selectedDay <= 31) {
						preference.getSharedPreferences().edit().putInt(preference.getKey(), selectedDay);
						preference.getSharedPreferences().edit().commit();
						DataStorageSettings.setInt(context, preference.getKey(), selectedDay);

						Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
						if (listener != null) {
							// Called after the day is already stored; the return value is ignored,
							// so the listener cannot reject it.
							listener.onPreferenceChange(preference, selectedDay);
						}
						preference.setSummary(getSummary());
					}

				} catch (Exception ex) {
					DebugLog.debugThrowable(DmDayEditorPreference.class.getSimpleName(), "", ex);
				}

				dialog.cancel();
			}
		});

		builder.setTitle(getTitle());
		// The dialog itself is not cancelable, so back is handled by the key listener below, which
		// cancels on any back key event and returns false so the event is not consumed.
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
			// Applies the dialog's saved widget state before showing it, when
			// onRestoreInstanceState reopens the dialog.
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
		if (state == null || !state.getClass().equals(DmDayEditorPreference.SavedState.class)) {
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
