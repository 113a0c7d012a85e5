/*
 * Shows tabs as a vertical column of icons on the left, next to a shared body whose title and
 * description follow the chosen tab. setData copies the items, builds one icon view per item and
 * selects the first one. onClick then moves the selection, switching the old icon back to its
 * normal image and the new one to its selected image. selectedIndex is the state both methods
 * share. A tap on the close icon in the body goes to the listener set through
 * setCloseOnClickListener.
 */
package com.zenrivio.widget;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class VerTabCoachLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Private copy of the items from the last setData call, created on first use; each item's
     * index matches the index of its icon view in headContainer.
     */
    private ArrayList<TabItem> tabs;

    private LinearLayout headContainer;

    private FrameLayout bodyContainer;

    private OnClickListener closeListener;

    /**
     * Index of the tab whose icon shows its selected image, or -1 until setData has received at
     * least one item.
     */
    private int selectedIndex = -1;

    public VerTabCoachLayout(Context context) {
        this(context, null);
    }

    public VerTabCoachLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerTabCoachLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The head column takes its content width, and the body, with width 0 and weight 1, takes
        // all the width that is left.
        setOrientation(HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        headContainer = new LinearLayout(getContext());
        headContainer.setOrientation(VERTICAL);
        LayoutParams headParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        headContainer.setLayoutParams(headParams);
        headContainer.setBackgroundColor(Color.RED);
        addView(headContainer);
        bodyContainer = new FrameLayout(getContext());
        LayoutParams bodyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        bodyParams.weight = 1;
        bodyContainer.setLayoutParams(bodyParams);
        addView(bodyContainer);
        // Inflated with no parent, so the root's layout attributes from XML are not applied; the
        // match-parent params set next make the body fill the frame.
        ViewGroup body = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.ver_tab_coach_layout_body, null);
        body.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The close icon and every head icon use this class as their click listener, and onClick
        // tells them apart by view id.
        android.view.View close = body.findViewById(R.id.close_iv);
        close.setOnClickListener(this);
        bodyContainer.addView(body);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only debug logging follows; the measuring itself is finished by the super call.
        if (DebugLog.isLoggable("VerTabCoachLayout", Log.DEBUG)) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            String heightModeStr = null;
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightModeStr = "UNSPECIFIED";
            } else if (heightMode == MeasureSpec.AT_MOST) {
                heightModeStr = "AT_MOST";
            } else if (heightMode == MeasureSpec.EXACTLY) {
                heightModeStr = "EXACTLY";
            }
            DebugLog.debugThrowable("VerTabCoachLayout", "after measure,measure height is:"
                    + getMeasuredHeight() + ",height is:" + height + ",heightModeStr is:"
                    + heightModeStr, new Throwable());
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                DebugLog.debug("VerTabCoachLayout", "child measure height is:"
                        + getChildAt(i).getMeasuredHeight());
            }
        }
    }

    public void setCloseOnClickListener(OnClickListener listener) {
        closeListener = listener;
    }

    public void setData(List<TabItem> data) {
        if (tabs == null) {
            tabs = new ArrayList<TabItem>();
        }
        // Null and empty input both leave no tabs, and then the body text and selectedIndex are
        // left as they were.
        if ((data == null) || (data.size() == 0)) {
            tabs.clear();
        } else {
            tabs.clear();
            tabs.addAll(data);
        }
        // The icons are rebuilt on each call, so head children line up one to one with tabs.
        headContainer.removeAllViews();
        int count = tabs.size();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            TabItem item = tabs.get(i);
            ViewGroup headTabLayout = (ViewGroup) inflater
                    .inflate(R.layout.ver_tab_coach_layout_head, null);
            // Zero height with weight 1 splits the column's height equally among the tabs.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
            params.weight = 1;
            headTabLayout.setLayoutParams(params);
            ImageView tabIcon = (ImageView) headTabLayout.findViewById(R.id.head_icon_iv);
            tabIcon.setImageResource(item.getIconRes());
            // onClick reads this stored position back to find the item for a tapped icon.
            tabIcon.setTag(R.id.ver_tab_coach_layout_pos, Integer.valueOf(i));
            tabIcon.setOnClickListener(this);
            headContainer.addView(headTabLayout);
        }
        if (count > 0) {
            TabItem item = tabs.get(0);
            TextView titleTv = (TextView) bodyContainer.findViewById(R.id.title_tv);
            titleTv.setText(item.getTitle());
            TextView descTv = (TextView) bodyContainer.findViewById(R.id.desc_tv);
            descTv.setText(item.getDesc());
            android.view.View headView = headContainer.getChildAt(0);
            ImageView iconIv = (ImageView) headView.findViewById(R.id.head_icon_iv);
            iconIv.setImageResource(item.getSelectedIconRes());
            selectedIndex = 0;
        }
    }

    @Override
    public void onClick(android.view.View v) {
        int id = v.getId();
        if (id == R.id.head_icon_iv) {
            // The tag is the boxed Integer set in setData, and it indexes both tabs and the head
            // children.
            int position = (Integer) v.getTag(R.id.ver_tab_coach_layout_pos);
            TabItem item = tabs.get(position);
            TextView titleTv = (TextView) bodyContainer.findViewById(R.id.title_tv);
            titleTv.setText(item.getTitle());
            TextView descTv = (TextView) bodyContainer.findViewById(R.id.desc_tv);
            descTv.setText(item.getDesc());
            // Puts the previously selected icon back to its normal image; the range check skips
            // this while selectedIndex is still -1.
            if ((selectedIndex >= 0) && (selectedIndex < tabs.size())) {
                android.view.View headView = headContainer.getChildAt(selectedIndex);
                if (headView != null) {
                    ImageView iconIv = (ImageView) headView.findViewById(R.id.head_icon_iv);
                    iconIv.setImageResource(tabs.get(selectedIndex).getIconRes());
                }
            }
            // This runs after the restore above, so tapping the selected tab again, e.g. index 2
            // twice, still leaves its icon selected.
            android.view.View headView = headContainer.getChildAt(position);
            ImageView iconIv = (ImageView) headView.findViewById(R.id.head_icon_iv);
            iconIv.setImageResource(item.getSelectedIconRes());
            selectedIndex = position;
        } else if (id == R.id.close_iv) {
            if (closeListener != null) {
                closeListener.onClick(v);
            }
        }
    }

    public static class TabItem {

        private int iconRes;

        private int selectedIconRes;

        private String title;

        private String desc;

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getSelectedIconRes() {
            return selectedIconRes;
        }

        public void setSelectedIconRes(int selectedIconRes) {
            this.selectedIconRes = selectedIconRes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
