/*
 * Menu fragment whose selection opens an About dialog. The text is built once, on first creation,
 * from string resources, the product name, the installed version name and a feedback URL; a
 * resource flag picks the full message or a simplified one that also shows the build version. Each
 * later creation reuses the cached builder to make a new dialog.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.zenrivio.app.ThemedAlertDialog.AlertDialogBuilder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.resources.common.R;
import com.zenrivio.settings.ProductInfo;
import com.ixsarix.utils.StringFormatUtils;

public class AboutMenu extends MenuFragment {
    /**
     * Returning true for the search key consumes it, so the dialog ignores that key; other keys
     * are handled normally.
     */
    private static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return KeyEvent.KEYCODE_SEARCH == keyCode;
        }
    };

    private static final DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private AlertDialogBuilder dialogBuilder = null;

    @Override
    public boolean onMenuItemSelected() {
        // Id 1 is passed through; onCreateDialog builds the same dialog whatever id it receives.
        return showMenuDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Because the builder is cached, a later change to resources or version does not update
        // the message while this fragment lives.
        if (null == dialogBuilder) {
            dialogBuilder = new AlertDialogBuilder(getActivity());
            dialogBuilder.setTitle(R.string.menu_about);
            boolean bShowFullVersion = getActivity().getResources()
                    .getBoolean(R.bool.show_full_version);
            // The feedback URL resource's placeholders are filled with the service URL; the
            // finished message's placeholders are then filled with the company name.
            String sFeedbackUrl = StringFormatUtils.formatPlaceholders(getString(R.string.about_feedback_url),
                    new String[]{getString(R.string.service_url)});
            String sCompanyName = getString(R.string.company_name);
            String sAboutMsg = bShowFullVersion ?
                    StringFormatUtils.formatPlaceholders(
                            getString(R.string.about_msg, ProductInfo.getString(getActivity(), "product_name"),
                                    getVersionName(), sFeedbackUrl),
                            new String[]{sCompanyName}) :
                    StringFormatUtils.formatPlaceholders(
                            getString(R.string.about_msg_simplified_version,
                                    ProductInfo.getString(getActivity(), "product_name"),
                                    getVersionName(), sFeedbackUrl,
                                    getBuildVersion()), new String[]{sCompanyName});
            dialogBuilder.setMessage(sAboutMsg);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setNeutralButton(R.string.ok_string, 1, dismissClickListener);
        }
        Dialog dlg = dialogBuilder.create();
        dlg.setOnKeyListener(searchKeyListener);
        return dlg;
    }

    private String getBuildVersion() {
        return getText(R.string.build_version).toString();
    }

    /**
     * Returns "" after logging a warning when the package manager cannot find this package.
     */
    private String getVersionName() {
        String ver = "";
        try {
            Activity activity = getActivity();
            ver = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.warnThrowable("AboutMenu", "getVersion()", e);
        }
        return ver;
    }
}
