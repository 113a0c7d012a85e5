package com.zenrivio.batteryadvisor.quicktour;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zenrivio.batteryadvisor.fragment.WizardFragment;

/**
 * The quick tour over a screen: WizardFragment laid over the activity's content, at most once.
 */
public final class QuickTourWindow {
    private static final String TAG = "QuickTourWindow";

    private QuickTourWindow() {
    }

    public static void showIfNotShowing(Activity activity) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(android.R.id.content, new WizardFragment(), TAG).commitAllowingStateLoss();
        }
    }

    public static void remove(Activity activity) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment tour = fm.findFragmentByTag(TAG);
        if (tour != null) {
            fm.beginTransaction().remove(tour).commitAllowingStateLoss();
        }
    }
}
