package com.zenrivio.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs, shown through the support fragment manager.
 */
public class DialogFragmentEx extends DialogFragment {
}
