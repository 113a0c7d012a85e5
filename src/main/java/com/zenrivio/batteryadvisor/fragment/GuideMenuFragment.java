/*
 * Menu item that, when selected, starts WizardActivity and reports the selection as handled.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.WizardActivity;
import com.zenrivio.fragment.toolkit.MenuFragment;

public class GuideMenuFragment extends MenuFragment{

  @Override
  public boolean onMenuItemSelected() {
	  
	startActivity(
			IntentHelper.createIntent(
					getActivity(), 
					WizardActivity.class)); 
	return true;
  }
}
