/*
 * Static helpers for the ad mediation code: zip extraction kept inside a target directory, a
 * network check, weighted source selection from a JSON config, locale strings, and Java-serialized
 * object storage in app-private files. Other classes use the save and load pair to keep maps and
 * lists under a file name. The two native ad methods are instance methods that size a Facebook
 * cover image and register click views. The pre-draw variant waits until the wrapper view is about
 * to draw, when rootView has a measured width.
 */
package com.zenrivio.admediation.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.b.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {

    private static final String TAG = AdUtils.class.getSimpleName();

    /**
     * Entries whose canonical path falls outside the target directory are skipped, so ".." entries
     * cannot write outside it. Returns false when the zip cannot be read or a file not written.
     */
    public static boolean unzipFile(File zipFile, File targetDirectory) {
        boolean unzipped = false;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry;
            int count;
            String filename;
            // rootPath is used to build entry files, while the canonical root, with ".." and links
            // resolved, is used for the containment check.
            String rootPath = targetDirectory.getAbsolutePath() + "/";
            String canonicalRoot = targetDirectory.getCanonicalPath();
            byte[] buffer = new byte[4096];
            while ((zipEntry = zis.getNextEntry()) != null) {
                filename = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    File unzipped_file = new File(rootPath, filename);
                    if (!isInsideDirectory(unzipped_file, canonicalRoot)) {
                        continue;
                    }
                    if (!unzipped_file.exists()) {
                        // mkdir creates one level only. A file entry whose parent folder does not
                        // exist yet makes createNewFile throw, which ends extraction with false.
                        unzipped_file.mkdir();
                    }
                    continue;
                }

                File unzipped_file = new File(rootPath, filename);
                if (!isInsideDirectory(unzipped_file, canonicalRoot)) {
                    continue;
                }
                if (!unzipped_file.exists()) {
                    unzipped_file.createNewFile();
                }
                // An existing file is overwritten. Each read stops at the end of the current
                // entry, not the whole archive.
                fos = new FileOutputStream(unzipped_file);
                while ((count = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
            }
            // Reached only when every entry has been handled without an IOException.
            unzipped = true;
        } catch (IOException e) {
            LogFacade.logInfo(TAG, "IOException : " + e.getMessage());
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return unzipped;
    }

    private static boolean isInsideDirectory(File file, String canonicalRoot) throws IOException {
        String path = file.getCanonicalPath();
        // The separator check stops a sibling such as "/data/app2" from matching the root
        // "/data/app".
        return path.equals(canonicalRoot) || path.startsWith(canonicalRoot + File.separator);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no network, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Expects JSON like {"sources":[{"id":"a","weight":"3"}]}, with each weight read as a string
     * and parsed to an int. On a JSONException the entries parsed so far are returned, which may
     * be none.
     */
    public static HashMap<String,Integer> getSourceWeights(Context context, String key){
        HashMap map = new HashMap<String, Integer>();

        String str = getConfigValue(key);
        try {
            JSONObject js = new JSONObject(str);
            JSONArray jsonarr = js.getJSONArray("sources");
            for (int i = 0; i < jsonarr.length(); i++) {
                JSONObject obj = (JSONObject) jsonarr.get(i);
                map.put(obj.getString("id"), Integer.parseInt(obj.getString("weight")));
            }
        } catch (final JSONException e) {
            LogFacade.logVerbose(TAG, "error" + e.getMessage());
        }
        return map;
    }

    private static String getConfigValue(String key){
        return ConfigurationHolder.getRepository().getString(key);
    }

    public static String getLocaleTag(Context context) {
        String result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first locale on N and later, giving for example "en-US". An empty country
            // gives "en-".
            result = context.getResources().getConfiguration().getLocales().get(0).getLanguage()+"-"+context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            result = context.getResources().getConfiguration().locale.getLanguage()+"-"+context.getResources().getConfiguration().locale.getCountry();
        }
        return result;
    }

    public static String getLanguageCode(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Example: weights {a:1, b:3} give a total of 4; a draw of 2.5 becomes 1.5 after a and -0.5
     * after b, so b is chosen. When all weights are zero, the first key is returned. An empty map
     * returns "".
     */
    public static String pickWeightedSource(Map<String, Integer> map) {
        double totalWeight = 0.0d;
        for (String key : map.keySet()) {
            totalWeight += (double) map.get(key).intValue();
        }
        double randomIndex = Math.random() * totalWeight;
        for (String key : map.keySet()) {
            randomIndex -= (double) map.get(key).intValue();
            if (randomIndex <= 0.0d) {
                return key;
            }
        }
        return "";
    }

    public static int pickRandomIndex(ArrayList<DiscoverypageData> discoverSdkAds) {
        Random rand = new Random();
        // Uniform over 0 to size-1. An empty list makes nextInt throw IllegalArgumentException.
        return rand.nextInt(discoverSdkAds.size());
    }

    public static void saveObject(Context context, Object object, String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file with the same name. The object must be
            // Serializable, otherwise the exception is only logged.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(object);
        } catch (Exception e) {
            LogFacade.logInfo(TAG, " Exception : " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                LogFacade.logInfo(TAG, " IOException : " + e.getMessage());
            }
        }
    }

    public static Object loadObject(Context context, String fileName) {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        Object result = null;
        try {
            fis = context.openFileInput(fileName);
            is = new ObjectInputStream(fis);
            // Null is returned when the file is missing or unreadable, so callers cast the result
            // and must handle null.
            result = is.readObject();
        } catch (Exception e) {
            LogFacade.logInfo(TAG, "Exception : " + e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                LogFacade.logInfo(TAG, "IOException : " + e.getMessage());
            }
        }
        return result;
    }

    public void bindNativeAd(final Context context, final ViewGroup rootView,
                             NativeAd nativeAd, View clickableAdBodyWrapper,
                             MediaView coverImageView, List<View> clickableViews) {
        // Set the size of the image to have the same aspect ratio
        NativeAd.Image coverImage = nativeAd.getAdCoverImage();
        int coverImageOriginalHeight = coverImage.getHeight();
        int coverImageOriginalWidth = coverImage.getWidth();
        // Both image dimensions are scaled by the same density factor, so the aspect ratio is
        // kept.
        int rootViewWidthDp = dpToPx(coverImageOriginalWidth, context);
        int rootViewHeightDp = dpToPx(coverImageOriginalHeight, context);
        // Needs a measured rootView. Example: density factor 2, image 100x50 scaled to 200x100,
        // root width 402 px minus 4 gives 398; the height is then ceil(398/200*100) - 1 = 198.
        double coverImageWidthDp = rootView.getMeasuredWidth() - dpToPx(2, context);
        coverImageView.getLayoutParams().width = (int) Math.floor(coverImageWidthDp);
        coverImageView.getLayoutParams().height = (int) Math.ceil((coverImageWidthDp / rootViewWidthDp * rootViewHeightDp)) - 1;

        // Set the click listeners
        coverImageView.setNativeAd(nativeAd);
        nativeAd.registerViewForInteraction(clickableAdBodyWrapper, clickableViews);
    }

    public void bindNativeAdOnPreDraw(final Context context, final ViewGroup rootView,
                                      final NativeAd nativeAd, final View clickableAdBodyWrapper,
                                      final MediaView coverImageView,
                                      final List<View> clickableViews) {
        //Register the clickableViews once ad body layout is inflated
        ViewTreeObserver.OnPreDrawListener adBodyListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so binding runs only once, on the first pre-draw.
                clickableAdBodyWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                bindNativeAd(context, rootView, nativeAd, clickableAdBodyWrapper, coverImageView, clickableViews);
                // Returning true lets the pending draw go ahead.
                return true;
            }
        };
        clickableAdBodyWrapper.getViewTreeObserver().addOnPreDrawListener(adBodyListener);
    }

    public static int dpToPx(int dp, Context context) {
        // Uses the logical density dpi over 160 as the scale.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        // Example: at 480 dpi the factor is 3, so 10 dp becomes 30 px.
        return Math.round((float) dp * (density / 160f));
    }

    public static  boolean isPackageEnabled(String packageName, PackageManager pm) {
        boolean isEnabled = false;
        try {
            // A package that is not installed and one that is disabled both give false.
            isEnabled = pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return isEnabled;
    }

}
