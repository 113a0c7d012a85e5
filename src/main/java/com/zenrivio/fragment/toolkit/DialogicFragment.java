package com.zenrivio.fragment.toolkit;

/**
 * A fragment shown as the content of a dialog-like screen, such as the notification list.
 */
public class DialogicFragment extends BaseFragment {
}
