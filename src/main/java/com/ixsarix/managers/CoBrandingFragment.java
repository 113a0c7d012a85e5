package com.ixsarix.managers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.resources.common.R;

/**
 * Headless fragment that loads branding images in the background and applies them to the host
 * activity's views.
 */
public class CoBrandingFragment extends FragmentEx {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Branding files are written and decoded off the UI thread; only view updates go back to
		// it.
		BackgroundExecutors.runInBackground(new Runnable() {
      		public void run() {
		        if (DebugLog.isLoggable("Thread_detect", Log.DEBUG))
		        {
		        	DebugLog.debug("Thread_detect", "CoBrandingFragment name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
		        }

				applyBranding();
      		}
    	});        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An invisible GONE view, so the fragment takes no layout space.
		View view = new View(getActivity().getApplicationContext());
		view.setVisibility(View.GONE);
		return view;
	}
	
	private void applyBranding() {
		// The fragment may be detached by the time the background task runs; then it quietly does
		// nothing.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		// The marker file decides whether images are written, so a first run writes them all
		// before loading.
		if (!BrandManager.isBrandingSaved(activity)) {
			BrandManager.saveBrandingFiles(activity);
		}

		final Drawable bannerDrawable = BrandManager.getBrandingDrawable(activity, BrandManager.BRANDING_CATEGORY_BANNER);
		final Drawable brandingDrawable = BrandManager.getBrandingDrawable(activity, BrandManager.BRANDING_CATEGORY_SPLASH_BRANDING);
		
        // View changes must happen on the UI thread; the drawables are already decoded here.
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	            View view = activity.findViewById(R.id.banner);
	            if (view != null && view instanceof ImageView) {
	                // Banner size comes from the layout's original drawable, so the saved image is
	                // scaled to fit it; the original must not be null.
	                Drawable originalDrawable = ((ImageView) view).getDrawable();
	                ViewGroup.LayoutParams vlp = view.getLayoutParams();
	                // Keep the size of the original drawable
	                vlp.height = originalDrawable.getIntrinsicHeight();
	                vlp.width = originalDrawable.getIntrinsicWidth();
	                view.setLayoutParams(vlp);
	                ((ImageView) view).setImageDrawable(bannerDrawable);
	                
	                if (DebugLog.isLoggable("CoBrandingFragment", Log.DEBUG)) {
	                	DebugLog.debug("CoBrandingFragment", "Set banner size to: h = " + Integer.toString(vlp.height) +
	                			", w = " + Integer.toString(vlp.width));
	                }
	            }
	            
	            // Branding drawable goes on the left of the text; a null drawable clears it.
	            View brandingView = activity.findViewById(R.id.branding);
	            if (brandingView != null && brandingView instanceof TextView) {
	                 ((TextView) brandingView).setCompoundDrawablesWithIntrinsicBounds(brandingDrawable, null, null, null);
	            }
			}
		});
	}
}
