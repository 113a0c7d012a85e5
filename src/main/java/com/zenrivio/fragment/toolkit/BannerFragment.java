/*
 * Shows a banner whose title comes from the title field and whose visibility can be set before or
 * after its view exists. bannerFlag keeps the chosen visibility so that onViewCreated applies it
 * to a view created later.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;

/**
 * A banner with a title, shown or hidden by setBannerVisible; bannerFlag holds whether it is
 * shown.
 */
public class BannerFragment extends BaseFragment {
    protected CharSequence title;
    protected boolean bannerFlag = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if ((titleView != null) && (title != null)) {
            titleView.setText(title);
        }
        // Applying the flag here covers setBannerVisible calls made while getView still returned
        // null.
        view.setVisibility(bannerFlag ? View.VISIBLE : View.GONE);
    }

    public void setBannerVisible(boolean visible) {
        bannerFlag = visible;
        View view = getView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
