package com.ixsarix.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.common.R;
import com.ixsarix.utils.DrawableUtils;
import com.ixsarix.utils.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BrandManager {

    /** Banner theme with white backgound*/
    public static final int BRANDING_CATEGORY_BANNER = 0x01;
    /** Banner theme with black background*/
    public static final int BRANDING_CATEGORY_BANNER_ON_DARK = 0x02;
    /** Splash screen bottom left branding*/
    public static final int BRANDING_CATEGORY_SPLASH_BRANDING = 0x03;
    /** Enter pin screen branding*/
    public static final int BRANDING_CATEGORY_PIN_BRANDING = 0x04; 
    
    /**
     * Only the marker file is checked, not the image files themselves.
     */
    public static boolean isBrandingSaved(Context context) {
        String path = "WS_BRANDING_FILE";
        DebugLog.debug("BrandManager", "Checking if branding images exist or not");
        boolean ret = false;
        File file = context.getFileStreamPath(path);

        if (file.exists()) {
            DebugLog.debug("BrandManager", "Branding file has already existed");
            ret = true;
        } else {
            DebugLog.debug("BrandManager", "Branding file does not exist");
        }

        return ret;
    }

    public static void saveBrandingFiles(Context context) {
        // Save a file indicating branding files are ready
        try {
            // The marker is written before the images, so if a later bitmap save fails the marker
            // still exists and images are not rewritten on the next run.
            String path = "WS_BRANDING_FILE";
            FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE); 
            fos.write(path.getBytes());
            fos.close();
            DebugLog.debug("BrandManager", "Branding file file saved");
            saveBitmap(context, "banner_white_bg", R.drawable.app_banner);
            saveBitmap(context, "banner_black_bg", R.drawable.app_banner_on_dark);
            saveBitmap(context, "splash_bottom_left", R.drawable.splash_branding);
            saveBitmap(context, "enter_pin_bottom", R.drawable.ws_enter_pin_bottom);
            DebugLog.debug("BrandManager", "All branding files are saved !");

        } catch (IOException e) {
            DebugLog.debugThrowable("BrandManager", "Fail to save branding files", e);
        }

    }

    private static void saveBitmap(Context context, String path, int id) throws IOException {

        // Write the bundled resource image to internal storage as PNG
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),id);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless; the quality value 100 is ignored for PNG.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (DebugLog.isLoggable("BrandManager", Log.DEBUG)) {
            DebugLog.debug("BrandManager", "At saving state, width = " + bm.getWidth() + " height = " + bm.getHeight());
        }
        FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
        fos.write(baos.toByteArray());
        fos.close();
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    private static Drawable loadBrandingDrawable(Context context, String path)
    {
        Drawable d = null;
        File file = context.getFileStreamPath(path);
        String fullPath = file.getAbsolutePath();
        Bitmap bm = BitmapFactory.decodeFile(fullPath);
        // Above WS version 3 the resource-aware conversion is used; otherwise the deprecated
        // BitmapDrawable constructor is used, which lacks display density.
        if (PhoneUtils.getWsVersion(context) > android.os.Build.VERSION_CODES.CUPCAKE) {
            if (null != bm) {
                d = DrawableUtils.toDrawable(context.getResources(), bm);
            }
        } else {
            if (null != bm) {
                d = new BitmapDrawable(bm);
            }
        }
        return d;
    }

    /**
     * Unknown categories yield null without touching storage.
     */
    public static Drawable getBrandingDrawable(Context context, int category) {
        String path = "";
        switch (category) {
        case BRANDING_CATEGORY_BANNER:
            path = "banner_white_bg";
            break;
        case BRANDING_CATEGORY_BANNER_ON_DARK:
            path = "banner_black_bg";
            break;
        case BRANDING_CATEGORY_SPLASH_BRANDING:
            path = "splash_bottom_left";
            break;
        case BRANDING_CATEGORY_PIN_BRANDING:
            path = "enter_pin_bottom";
            break;
        default:
            break;
        }

        return path.length() == 0 ? null : loadBrandingDrawable(context, path);
    }
}
