package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryoptimizer.R;

/**
 * The floating window FloatWindowManager shows over an app's system page while the user stops it:
 * the app's name, the battery time stopping it gains, and its CPU and battery lines.
 */
public class FloatWindowView extends LinearLayout {

    /** The window's size, which FloatWindowManager gives its layout params. */
    public static int viewWidth;
    public static int viewHeight;

    private WindowManager.LayoutParams params;
    private double rating;

    public FloatWindowView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_view, this);
        viewWidth = findViewById(R.id.float_window_layout).getLayoutParams().width;
        viewHeight = findViewById(R.id.float_window_layout).getLayoutParams().height;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    /**
     * major is the package, score the minutes stopping it gains (0 when unknown), scoreWeight and
     * minor the CPU and battery lines, percent its rating and taskName the app's name.
     */
    public void setData(String major, int score, String scoreWeight, String minor, double percent,
            String taskName) {
        rating = percent;
        ((TextView) findViewById(R.id.float_window_title)).setText(taskName != null ? taskName : major);
        String gain = score > 0
                ? getContext().getString(R.string.popup_float_window_gain, DurationFormatter.formatMinutes(score))
                : getContext().getString(R.string.popup_float_window_no_gain);
        ((TextView) findViewById(R.id.float_window_gain)).setText(gain);
        ((TextView) findViewById(R.id.float_window_cpu)).setText(scoreWeight);
        ((TextView) findViewById(R.id.float_window_battery)).setText(minor);
    }
}
