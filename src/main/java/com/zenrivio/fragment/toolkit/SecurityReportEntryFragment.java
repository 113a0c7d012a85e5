/*
 * Feature entry that clears its summary each time a state update ends refreshing.
 */
package com.zenrivio.fragment.toolkit;

public class SecurityReportEntryFragment extends FeatureFragment {
    @Override
    protected void updateState(boolean refreshing) {
        super.updateState(refreshing);

        if (!refreshing) {
            setSummary((CharSequence) null);
        }
    }
}
