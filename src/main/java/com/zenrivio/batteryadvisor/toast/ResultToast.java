/*
 * Builds and shows a long, centred custom toast that summarises device settings. It has a title
 * chosen by type, then one icon per key of the settings map, in the map's iteration order. On/off
 * settings show an on icon for types 2 and 4 and an off icon for type 1. Brightness and timeout
 * pick an icon by their Integer value, whatever the type. For type 1 the title includes a
 * remaining-time text: the caller's string, or an estimate computed from the same map.
 */
package com.zenrivio.batteryadvisor.toast;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.resources.shared.R;

import java.util.Map;
import java.util.Set;

public class ResultToast {

    /**
     * Applied as raw pixels to the left and right of each icon.
     */
    private static final int PADDING = 8;

    // type 1 shows the optimize result, types 2 and 4 show the restore result
    public static void showResultToast(Context context, Map<String, Object> map, int type,String customTimeStr) {
        int padding = PADDING;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.result_toast,
                null);

        TextView title = (TextView) view.findViewById(R.id.title);
        // Any other type leaves the title text from the layout unchanged.
        if (type == 1) {
            // A null or empty customTimeStr falls back to estimating the remaining time from the
            // map.
            title.setText(String.format(context.getResources().getString(
                    R.string.optimize_toast_title), TextUtils.isEmpty(customTimeStr)?formatRemainTime(
                    context, map):customTimeStr));
        } else if (type == 2 || type == 4) {
            title.setText(R.string.restore_toast_title);
        }

        LinearLayout devicesContainer = (LinearLayout) view
                .findViewById(R.id.devices);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;

        // The view is set before icons are added; they still appear because the toast is shown
        // only after the loop.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);

        Set<String> keys = map.keySet();
        // Every key adds an ImageView, so an unrecognised key, or a type with no matching branch,
        // adds one with no image.
        for (String key : keys) {
            ImageView iv = new ImageView(context);
            iv.setPadding(padding, 0, padding, 0);
            if (key.equals("wifi")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_wifi_on);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_wifi_off);
                }
            } else if (key.equals("data")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_data_on);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_data_off);
                }
            } else if (key.equals("bt")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_bluetooth_on);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_bluetooth_off);
                }
            } else if (key.equals("brightness")) {
                // 1000 stands for automatic brightness
                if ((Integer) map.get(key) == 1000) {
                    // The value must be an Integer. After the auto check, values above 128 give
                    // the high icon, 78 to 128 the middle one, and 77 or less the low one; 100
                    // gives middle.
                    iv.setImageResource(R.drawable.icon_device_brightness_auto);
                } else if ((Integer) map.get(key) > 128) {
                    iv.setImageResource(R.drawable.icon_device_brightness_high);
                } else if ((Integer) map.get(key) > 77) {
                    iv.setImageResource(R.drawable.icon_device_brightness_middle);
                } else {
                    iv.setImageResource(R.drawable.icon_device_brightness_low);
                }
            } else if (key.equals("timeout")) {
                // Also cast to Integer. 60000 and above gives the 60 icon, 30000 to 59999 the 30
                // icon, and anything lower the 15 icon; 45000 gives 30.
                if ((Integer) map.get(key) >= 60000) {
                    iv.setImageResource(R.drawable.icon_device_lock_60);
                } else if ((Integer) map.get(key) >= 30000) {
                    iv.setImageResource(R.drawable.icon_device_lock_30);
                } else {
                    iv.setImageResource(R.drawable.icon_device_lock_15);
                }
            } else if (key.equals("sync")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_sync_on);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_sync_off);
                }
            } else if (key.equals("vibrate")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_vibrate_on);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_vibrate_off);
                }
            } else if (key.equals("grayscale")) {
                if (type == 2 || type == 4) {
                    iv.setImageResource(R.drawable.icon_device_grayscale_off);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.icon_device_grayscale_off);
                }
            }

            devicesContainer.addView(iv, params);
        }

        toast.show();
    }

    /**
     * Asks RemainTimeManager for an estimate from the settings map. A result of 0 gets the
     * zero-minutes text, and any other value the long format.
     */
    private static String formatRemainTime(Context context,
                                           Map<String, Object> map) {
        long remainTime = RemainTimeManager.getInstance(
                context.getApplicationContext()).estimateTime(map);

        if (remainTime == 0L) {
            return TimeFormatter.formatZeroMinutes(context);
        } else {
            return new TimeFormatter(remainTime)
                    .formatLong(context.getApplicationContext());
        }
    }

}
