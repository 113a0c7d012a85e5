/*
 * Shows GPS and NFC rows only while those features are on, and a hint when neither is. Tapping a
 * row's close icon opens the matching system settings screen. Because onResume checks the states
 * again each time the screen returns, a feature switched off in settings disappears from the list.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.utils.ToggleStateChecker;
import com.zenrivio.res.battery.R;

public class ManualSettingsFragment extends Fragment {

    private ImageView gpsCloseButton;
    private ImageView nfcCloseButton;

    private TextView noOptimizeHint;

    private RelativeLayout gpsRow;
    private RelativeLayout nfcRow;

    private CloseClickListener closeListener;

	private int enabledCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_manual_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		closeListener = new CloseClickListener();

		gpsCloseButton = (ImageView) view.findViewById(R.id.iv_manual_close_gps);
		gpsCloseButton.setOnClickListener(closeListener);

		nfcCloseButton = (ImageView) view.findViewById(R.id.iv_manual_close_nfc);
		nfcCloseButton.setOnClickListener(closeListener);

        gpsRow = (RelativeLayout) view.findViewById(R.id.rl_gps);
        nfcRow = (RelativeLayout) view.findViewById(R.id.rl_nfc);
        noOptimizeHint = (TextView) view.findViewById(R.id.tv_no_optimize_hint);
	}

	@Override
	public void onResume() {
		
		// Stays true unless at least one row is shown, and decides whether the no-optimize hint
		// appears.
		boolean noSwichToChange = true;
		super.onResume(); 
		try{
			// The GPS row is shown only when the device has GPS and it is enabled.
			if(ToggleStateChecker.hasGps(getActivity())
					&& ToggleStateChecker.isGpsEnabled(getActivity())){
				gpsRow.setVisibility(View.VISIBLE);
				enabledCount++;
				noSwichToChange = false;
			} else {
				gpsRow.setVisibility(View.GONE);
				enabledCount--;
			}

			if(ToggleStateChecker.isNfcEnabled(getActivity())) {
				nfcRow.setVisibility(View.VISIBLE);
				enabledCount++;
				noSwichToChange = false;
			} else {
				nfcRow.setVisibility(View.GONE);
				enabledCount--;
			}
			
			
		} catch (Exception ex) {
			
		}
		// If a check throws, the rows keep what was set so far. An exception in the GPS check
		// leaves the flag true, so the hint is shown.
		if(noSwichToChange) {
			noOptimizeHint.setVisibility(View.VISIBLE);
			return;
		} else {
			noOptimizeHint.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves both close icons and picks the settings screen by view id. Taps on any
	 * other view do nothing.
	 */
	private class CloseClickListener implements View.OnClickListener {

	    @Override
	    @SuppressLint("InlinedApi")
	    public void onClick(View view) {

	        if (view.getId() == R.id.iv_manual_close_gps) {
	            Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            startActivity(gpsIntent);
	        } else if (view.getId() == R.id.iv_manual_close_nfc) {

                Intent nfcIntent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                startActivity(nfcIntent);
            }
	    }
	}
}
