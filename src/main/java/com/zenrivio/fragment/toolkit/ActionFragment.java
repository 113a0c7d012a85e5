package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentFactory;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentTransactionWrapper;

/**
 * A fragment that takes an action when chosen (performAction): it opens its intent action or, else,
 * its fragment in the sub pane. Subclasses set their layout in initLayout.
 */
public class ActionFragment extends BaseFragment {
    /** The intent action performAction opens. */
    protected String intentAction;
    /** The fragment performAction opens when no intent action is set. */
    protected String fragmentName;
    protected Bundle launchArguments;
    /** Back stack options for the fragment launch; 0 adds it to the back stack. */
    protected int launchOptions = 0;
    /** Launches the fragment even when this fragment is embedded in another. */
    protected boolean forceFragmentLaunch = false;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        initLayout(context);
    }

    /**
     * Sets layoutResId; runs once, before the attributes of the declaring layout are read.
     */
    protected void initLayout(Context context) {
    }

    /**
     * Whether this fragment sits inside another fragment.
     */
    protected boolean isEmbedded() {
        return getParentFragment() != null;
    }

    /**
     * Takes the action; true when something was opened.
     */
    public boolean performAction() {
        if (launchIntent(intentAction)) {
            return true;
        }
        return launchFragment(fragmentName, launchArguments, launchOptions);
    }

    /**
     * Takes the action for a caller such as the activity opening its default page.
     */
    public boolean takeAction() {
        return performAction();
    }

    protected boolean launchIntent(String action) {
        Activity activity = getActivity();
        if ((action == null) || (activity == null)) {
            return false;
        }
        try {
            Intent intent = IntentHelper.createPackageIntent(activity, action);
            if (launchArguments != null) {
                intent.putExtras(launchArguments);
            }
            startActivity(intent);
            return true;
        } catch (Exception e) {
            DebugLog.debugThrowable("ActionFragment", "launchIntent", e);
            return false;
        }
    }

    /**
     * Shows the named fragment in the activity's sub pane, on the back stack unless options is
     * non-zero.
     */
    protected boolean launchFragment(String name, Bundle args, int options) {
        Activity activity = getActivity();
        if ((name == null) || !(activity instanceof FragmentExActivity)) {
            return false;
        }
        try {
            FragmentHolder fragment = FragmentFactory.instantiate(activity, name);
            if (args != null) {
                fragment.setArguments(args);
            }
            FragmentTransactionWrapper transaction = ((FragmentExActivity) activity)
                .supportFragmentManagerWrapper().beginTransaction();
            transaction.replace(R.id.subPane, fragment.getWrapped(), name);
            if (options == 0) {
                transaction.addToBackStack(name);
            }
            transaction.commit();
            return true;
        } catch (Exception e) {
            DebugLog.debugThrowable("ActionFragment", "launchFragment", e);
            return false;
        }
    }
}
