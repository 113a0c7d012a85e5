/*
 * Pop-up base activity that opts out of the action bar and the notifications menu through the two
 * marker interfaces it implements.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Dialog;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.NotificationsMenuExempt;
import com.zenrivio.app.BaseActivity;
import com.ixsarix.utils.Constants;

public class PopUpBaseActivity extends BaseActivity implements
		ActionBarExempt, NotificationsMenuExempt {
	Dialog dialog = null;

	@Override
	public Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog = null;
		// The id is taken as an ordinal of Constants.DialogID; each of the three listed values
		// returns the dialog field, which starts null, and any other value returns null.
		switch (Constants.DialogID.values()[id]) {
		case INVALID_EMAIL:
			dialog = this.dialog;
			break;
		case INVALID_PASSWORD:
			dialog = this.dialog;
			break;
		case PASSWORD_MISMATCH:
			dialog = this.dialog;
			break;
		}
		return dialog;
	}

}
