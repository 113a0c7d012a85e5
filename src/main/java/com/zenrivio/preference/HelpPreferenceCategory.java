/*
 * Help category that always reports itself enabled and opens a help dialog when clicked. The
 * constructor reads the layout, button text and help source from styled attributes into fields. On
 * the first show the dialog is built and kept for reuse. Its text comes from HelpGenerator as HTML
 * when both xmlHelpName and featureId are set, and otherwise from the raw resource helpResId.
 * While the dialog is showing, the category is registered as an activity-destroy listener, and a
 * showing dialog's state is saved and reopened on restore.
 */
package com.zenrivio.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.help.HelpGenerator;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.resources.help.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Preference category that, when clicked, opens a dialog containing help text.
 */
public class HelpPreferenceCategory extends PreferenceCategory implements DialogInterface.OnDismissListener,
        PreferenceManager.OnActivityDestroyListener {
    /**
     * Taken once in the constructor and passed to HelpGenerator in buildHtmlMessage.
     */
    private Context appContext = null;

    /**
     * The HTML help path runs only when this and featureId are both non-null; otherwise the raw
     * resource in helpResId is used.
     */
    private String xmlHelpName = null;
    private String featureId = null;    

    /**
     * Zero means no custom layout, so showDialog puts the message directly on the builder.
     */
    private int dialogLayoutRes = 0;
    private int helpResId = 0;
    private CharSequence positiveButtonText = null;
    /**
     * Created lazily by showDialog and only assigned there, so every later show reuses this
     * instance and its message is built only once.
     */
    private Dialog dialog = null;

    /* (non-Javadoc)
     * @see android.preference.Preference#isEnabled()
     */
    @Override
    public boolean isEnabled() {
    	// Returns true whatever setEnabled was given, so the category can receive clicks that open
    	// the help dialog.
    	return true;
    }

    public HelpPreferenceCategory(Context context) {
    	this(context, null);
    }

    public HelpPreferenceCategory(Context context, AttributeSet attrs) {
    	this(context, attrs, R.attr.preferenceHelpCategoryStyle);
    }

    public HelpPreferenceCategory(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();

        // Only attributes present in XML or style are visited through getIndexCount and getIndex;
        // absent ones keep their field defaults of 0 or null.
        TypedArray styledAttributes = PluginTypedArray.wrap(context.obtainStyledAttributes(attrs,
                R.styleable.PreferenceHelpCategory, defStyle, 0));

        int bundleCount = styledAttributes.getIndexCount();
        for (int i = 0; i < bundleCount; i++) {
            int attr = styledAttributes.getIndex(i);

            if (attr == R.styleable.PreferenceHelpCategory_android_dialogLayout) {
                dialogLayoutRes = styledAttributes.getResourceId(attr, 0);
            } else if (attr == R.styleable.PreferenceHelpCategory_android_positiveButtonText) {
                positiveButtonText = styledAttributes.getText(attr);
            } else if (attr == R.styleable.PreferenceHelpCategory_help) {
                helpResId = styledAttributes.getResourceId(attr, 0);
            } else if (attr == R.styleable.PreferenceHelpCategory_xml_help) {
                xmlHelpName = (String) styledAttributes.getText(attr);
            } else if (attr == R.styleable.PreferenceHelpCategory_xml_feature_id) {
                featureId = (String) styledAttributes.getText(attr);
            }
        }
        styledAttributes.recycle();
    }

    /**
     * Shows the help dialog unless it is already showing.
     */
    @Override
    protected void onClick() {
        // Skips a second show while the dialog is already visible.
        if ((dialog == null) || !dialog.isShowing()) {
            showDialog(null);
        }
    }

    /**
     * Shows the help dialog, creating it if needed.
     * 
     * @param state saved dialog state to restore, or null
     */
	protected void showDialog(Bundle state) {

		// The builder steps run only on first use; later calls go straight to restore and show.
		if (dialog == null) {
			ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(getContext());

			if (dialogLayoutRes != 0) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View contentView = inflater.inflate(dialogLayoutRes, null);
				contentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				View mesageView = contentView.findViewById(android.R.id.message);
				// The text goes only into a TextView with id android.R.id.message, so a layout
				// without one shows no help text.
				if (mesageView != null && mesageView instanceof TextView) {
					((TextView) mesageView).setText(buildMessage());
					((TextView) mesageView)
							.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				}
				builder.setView(contentView);
			} else {
				builder.setMessage(buildMessage());
			}
			builder.setPositiveButton(positiveButtonText,
					1, ThemedAlertDialog.DISMISS_CLICK_LISTENER);

			dialog = builder.create();

			dialog.getWindow().addFlags(50331648);

			dialog.setOnKeyListener(ThemedAlertDialog.SEARCH_KEY_LISTENER);
			dialog.setOnDismissListener(this);

		}

		// A saved bundle from onRestoreInstanceState is applied before showing; a click passes
		// null and skips this.
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
			
		// Register with the preference manager so the dialog is dismissed
		// when the activity is destroyed.
		ActivityDestroyListeners.registerDestroyListener(
				getPreferenceManager(), this);
		// Shown after registering, so onActivityDestroy can dismiss it if the activity goes away
		// while it is open.
		dialog.show();
	}

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregister from the preference manager once the dialog is dismissed.
        ActivityDestroyListeners.unregisterDestroyListener(getPreferenceManager(), this);
    }

    /* (non-Javadoc)
     * @see android.preference.PreferenceManager.OnActivityDestroyListener#onActivityDestroy()
     */
    @Override
    public void onActivityDestroy() {
        // If we are being destroyed with the dialog active, then simply
        // dismiss it so we can re-create it later.
        if (dialog != null && dialog.isShowing()) {
            // Dismissing also fires onDismiss, which removes this category from the destroy
            // listeners.
            dialog.dismiss();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Nothing extra is saved unless the dialog is showing, so onRestoreInstanceState later
        // receives a plain state and takes the super path.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.bundle = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState came from the early return in onSaveInstanceState, so
        // there is no dialog to reopen.
        if (state == null || !(state instanceof SavedState)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Reopens the dialog with its saved bundle, so a dialog open before recreation comes back
        // with its state.
        showDialog(myState.bundle);
    }

    /**
     * Saved state of this preference category, holding the state of the showing dialog.
     */
    private static class SavedState extends android.preference.Preference.BaseSavedState {
        /**
         * Required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final android.os.Parcelable.Creator<SavedState> CREATOR = new android.os.Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        Bundle bundle;

        /**
         * Reads in the same order writeToParcel writes: superclass fields first, then the dialog
         * bundle.
         */
        public SavedState(Parcel source) {
            super(source);
            bundle = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBundle(bundle);
        }

        /**
         * Used when saving; bundle is filled in afterwards by onSaveInstanceState.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

    /**
     * Build dialog text, from the xml help if it is configured, else from the raw help resource.
     * 
     * @return Dialog text for use in TextView.
     */
    private CharSequence buildMessage() {
        // Both values are needed to select the contextual help; if either is missing, the raw
        // resource is read instead.
        if (xmlHelpName != null && featureId != null) {
            return buildHtmlMessage();
        } else {
            return readRawMessage();
        }

    }

    /**
     * Build dialog text based on current xml file indicator
     * 
     * @return Dialog text for use in TextView.
     */
    protected CharSequence buildHtmlMessage() {
        CharSequence returnDialogMessage = "";
        // The returned help text is parsed as HTML into styled text for the TextView.
        String helpFile = new HelpGenerator(appContext).getContextualHelp(xmlHelpName, featureId);
        returnDialogMessage = Html.fromHtml(helpFile);
        return returnDialogMessage;
    }

    /**
     * Read raw message from the help resource attribute.
     * 
     * @return String containing the message.
     */
    private CharSequence readRawMessage() {
        CharSequence finalDialogText = null;
        BufferedReader br = null;
        try {
            // If the help attribute was absent, helpResId is 0; opening it fails and the catch
            // below returns empty text.
            br = new BufferedReader(new InputStreamReader(
                    getContext().getResources().openRawResource(helpResId)));
            StringBuilder dialogText = new StringBuilder();
            // Reads in 256-character chunks and appends only numRead characters, so a short last
            // read adds no stale characters; for example, 600 characters take reads of 256, 256
            // and 88.
            char[] buf = new char[256];
            int numRead = 0;
            while ((numRead = br.read(buf)) != -1) {
                dialogText.append(buf, 0, numRead);
            }
            finalDialogText = Html.fromHtml(dialogText.toString());
        } catch (Exception e) {
            // Any read or parse failure gives empty dialog text rather than an exception.
            finalDialogText = "";
        } finally {
            // Runs on both success and failure; a failure while closing is ignored so the text
            // already built is still returned.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
        return finalDialogText;

    }
}
