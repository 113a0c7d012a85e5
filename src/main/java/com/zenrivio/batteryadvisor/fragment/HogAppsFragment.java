/*
 * Shows the hog apps pane. onCreateView records the screen width and inflates the layout.
 * onViewCreated then narrows the content container to 80 percent of that width and attaches a
 * click listener to the more button. The width must be read in onCreateView, which runs before
 * onViewCreated uses it.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrivio.fragment.toolkit.SubPaneFragment;

public class HogAppsFragment extends SubPaneFragment {

    private LinearLayout contentLayout;
    private ImageView moreButton;
    private int screenWidth;
    
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an attached activity; getActivity returning null here would fail.
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display.getWidth gives the width in pixels, and it is stored for the sizing in
        // onViewCreated.
        screenWidth = display.getWidth();
        return inflater.inflate(R.layout.fragment_hog_apps_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        contentLayout = (LinearLayout)view.findViewById(R.id.ll_hog_apps_main);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // content takes 80% of the screen width
        params.width = (int)(screenWidth * 0.8);
        // Setting the params applies the new width; for example, a 1080-pixel screen gives
        // (int)(1080 * 0.8) = 864 pixels.
        contentLayout.setLayoutParams(params);
        
        moreButton = (ImageView)view.findViewById(R.id.iv_hog_apps_more);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
            }

        });
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
