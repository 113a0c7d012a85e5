package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.resources.battery.R;

/**
 * The floating window FloatWindowManager shows over the system's app details screen while the user
 * stops a hog app by hand: the app, the time stopping it gains, and its CPU and battery shares.
 * viewWidth and viewHeight hold the size of the last view made, which the window takes.
 */
public class FloatWindowView extends LinearLayout {
    public static int viewWidth;
    public static int viewHeight;

    private final TextView titleText;
    private final TextView cpuText;
    private final TextView batteryText;
    private WindowManager.LayoutParams params;

    public FloatWindowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        titleText = addText(context);
        cpuText = addText(context);
        batteryText = addText(context);
        measureSize();
    }

    private TextView addText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        addView(text);
        return text;
    }

    private void measureSize() {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    /**
     * packageName and percent (the app's rating) are not shown; extendMinutes 0 means no estimate.
     */
    public void setData(String packageName, int extendMinutes, String cpu, String battery,
            double percent, String appName) {
        String text = extendMinutes == 0
                ? getResources().getString(R.string.popup_float_window_text_no_estimate)
                : getResources().getString(R.string.popup_float_window_text1,
                        DurationFormatter.formatMinutes(extendMinutes));
        titleText.setText(appName == null ? Html.fromHtml(text) : Html.fromHtml(appName + ": " + text));
        cpuText.setText(cpu);
        batteryText.setText(battery);
        measureSize();
        if (params != null) {
            params.width = viewWidth;
            params.height = viewHeight;
        }
    }
}
