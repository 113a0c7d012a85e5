/*
 * Reads per-offer resources from the app's files directory for discover and two-click ads. It
 * makes weighted random picks of categories and titles using weights from OfferConfigStore, reads
 * icon lists and animation names from the offer's JSON, and loads drawables and localized strings.
 * Offer files sit under filesDir/<offerId>/: the offer JSON is <offerId>/<offerId>.json and
 * strings are <offerId>/l10n/<locale>/2_click_strings.json. IO and JSON errors are logged or
 * ignored, and callers get null, an empty list or a default value instead of an exception.
 */
package com.zenrivio.admediation.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.b.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks random categories and icons based on the weights
 * provided by the cache store.
 */

public class AdResourceLoader {

    private static final String TAG = AdResourceLoader.class.getName();

    private static final String TWOCLICK_STRING_JSON_FILE = "2_click_strings.json";
    private static final String JSON_KEY_DISCOVER_CATEGORY = "discover_category";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_ICON = "icon";
    private static final String JSON_KEY_ANIMATION = "animation";
    private static final String DRAWABLE_RESOURCE = "drawable";

    private OfferConfigStore cacheStore;

    /**
     * Public constructor
     *
     * @param cacheStore instance
     */
    public AdResourceLoader(OfferConfigStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    /**
     * Sums the weights, draws a uniform value in [0, total) and subtracts each weight in map
     * iteration order, returning the first key where the value falls to 0 or below. E.g. {a:1,
     * b:3}, total 4, draw 2.5: after a it is 1.5, after b it is -1.5, so b is returned. A null
     * weight fails on unboxing.
     */
    public String pickWeighted(Map<String, Integer> choices) {
        double total = 0;
        for (Object c : choices.keySet()) { total += choices.get(c); }
        double random = Math.random() * total;

        for (String c : choices.keySet()) {
            random -= choices.get(c);
            // If every weight is 0, the draw is 0 and the first key is returned.
            if (random <= 0.0) return c;
        }

        // Reached for an empty map, where total is 0 and the loop never runs.
        return "";
    }

    public String pickRandomEntry() {
        return pickWeighted(cacheStore.getDiscoverCategoryWeights());
    }

    public String pickRandomIcon(Context context, AdData adData, String category) {
        String adPickedicon = null;
        ArrayList<String> iconList = loadIconList(context, adData.getOfferId(), category);
        if (iconList != null && iconList.size() > 0) {
            // Gives a uniform index over the whole list, e.g. 3 icons gives range 3 and indexes 0
            // to 2.
            int randomIndex = randomInRange(0, iconList.size() - 1);
            adPickedicon = iconList.get(randomIndex);
        }
        return adPickedicon;
    }

    public Drawable loadImage(Context context, AdData ad, String imageName) {
        // imageName is a path relative to the offer's folder, e.g. "abc" + "/" + "cover.png".
        String imageLocation = ad.getOfferId() + File.separator + imageName;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(context.getFilesDir().getAbsoluteFile() + File.separator + imageLocation));
        } catch (FileNotFoundException e) {
            LogFacade.logInfo(TAG, "Exception : " + e.getMessage());
        }
        try {
            return Drawable.createFromStream(fileInputStream, null);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogFacade.logInfo(TAG, "Exception : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Uses a new Random on each call and returns 0 when max is below min.
     */
    private int randomInRange(int min, int max) {
        Random random = new Random();
        int range = (max - min) + 1;
        return range > 0 ? random.nextInt(range) + min : 0;
    }

    public String pickWeightedByKey(String category) {
        return pickWeighted(cacheStore.getDiscoverTitleWeights(category));
    }

    /**
     * E.g. offer "abc" and locale "en-US" give filesDir/abc/l10n/en-US/2_click_strings.json.
     */
    private String getStringsPath(Context context, String offerId, String locale) {
        return getFilesDirectory(context) + File.separator
                + offerId + File.separator + "l10n" + File.separator
                + locale + File.separator + TWOCLICK_STRING_JSON_FILE;
    }

    /**
     * The offer JSON is expected to share its folder's name, e.g. filesDir/abc/abc.json, unlike
     * OfferReadTask, which takes any .json in the folder.
     */
    private String getJsonPath(Context context, String offerName) {
        return getFilesDirectory(context) + File.separator + offerName + File.separator + offerName + ".json";
    }

    /**
     * Creates the files directory if it is absent, so paths built under it have a parent.
     */
    private File getFilesDirectory(Context context) {
        String filesDir = context.getFilesDir().getAbsolutePath();
        File file = new File(filesDir);
        if (!file.exists()) file.mkdirs();
        return file;
    }

    /**
     * Sizes the buffer from available() and fills it with one read call, then closes the stream
     * and decodes the bytes as UTF-8.
     */
    public String readStream(FileInputStream ins) throws IOException {
        byte[] bytes = new byte[ins.available()];
        ins.read(bytes);
        ins.close();
        return new String(bytes, "UTF-8");
    }

    /**
     * Returns null for any IOException, including a missing file; the second close in finally
     * follows the one inside readStream.
     */
    public String readJsonFile(Context context, String offerName) {
        String json = null;
        FileInputStream ins = null;
        try {
            ins = openStream(getJsonPath(context, offerName));
            json = readStream(ins);
        } catch (IOException e) {
            /* Do nothing */
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    /* Do nothing */
                }
            }
        }
        return json;
    }

    /**
     * Each entry whose id equals the category adds its comma-separated icon names, e.g.
     * "a.png,b.png" gives [a.png, b.png]. StringTokenizer skips empty pieces, so "a,,b" gives two
     * names. A JSON error partway through returns the names gathered so far.
     */
    public ArrayList<String> loadIconList(Context context, String offerName, String category) {
        ArrayList<String> iconList = new ArrayList<String>();
        try {
            String jsonFile = readJsonFile(context, offerName);
            // A missing file leaves jsonFile null and an empty list is
            // returned.
            if (jsonFile == null) return iconList;
            JSONObject jsonObject = new JSONObject(jsonFile);

            if (jsonObject.has(JSON_KEY_DISCOVER_CATEGORY)) {
                JSONArray discoverCategoryArray = jsonObject.getJSONArray(JSON_KEY_DISCOVER_CATEGORY);

                for (int i = 0; i < discoverCategoryArray.length(); i++) {
                    JSONObject object = discoverCategoryArray.getJSONObject(i);

                    if (object.has(JSON_KEY_ID) && object.getString(JSON_KEY_ID).equals(category)) {

                        if (object.has(JSON_KEY_ICON)) {
                            StringTokenizer stringTokenizer = new StringTokenizer((object.getString(JSON_KEY_ICON)), ",");
                            while (stringTokenizer.hasMoreTokens()) {
                                iconList.add(stringTokenizer.nextToken());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            /* Do nothing */
        }
        return iconList;
    }

    public String loadAnimation(Context context, String offerName, String category) {
        // Returns "drawable" when the file, the category or its animation key is missing; if
        // several entries match, the last one's animation wins.
        String animation = DRAWABLE_RESOURCE;
        try {
            String jsonFile = readJsonFile(context, offerName);
            if (jsonFile == null) return animation;
            JSONObject jsonObject = new JSONObject(jsonFile);

            if (jsonObject.has(JSON_KEY_DISCOVER_CATEGORY)) {
                JSONArray discoverCategoryArray = jsonObject.getJSONArray(JSON_KEY_DISCOVER_CATEGORY);

                for (int i = 0; i < discoverCategoryArray.length(); i++) {
                    JSONObject object = discoverCategoryArray.getJSONObject(i);

                    if (object.has(JSON_KEY_ID) && object.getString(JSON_KEY_ID).equals(category)) {

                        if (object.has(JSON_KEY_ANIMATION)) {
                            animation = object.getString(JSON_KEY_ANIMATION);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // After logging, whatever value was set before the error is returned.
            LogFacade.logWarning(TAG, "JSONException", e);
        }
        return animation;
    }

    /**
     * Throws FileNotFoundException when the path cannot be opened; this is the single place where
     * files are opened for reading.
     */
    public FileInputStream openStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    /**
     * Returns null when the strings file is missing or unparseable, or when it lacks the key.
     */
    public String readLocalizedString(Context context, String id, String locale, String key) {
        String str = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = openStream(getStringsPath(context, id, locale));
            String content = readStream(fileInputStream);
            JSONObject jObject = new JSONObject(content);
            if (jObject.has(key)) {
                str = jObject.getString(key);
            }
        } catch (IOException e) {
            LogFacade.logWarning(TAG, "IOException", e);
        } catch (JSONException e) {
            LogFacade.logWarning(TAG, "JSONException", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogFacade.logWarning(TAG, "IOException", e);
                }
            }
        }
        return str;
    }

    /**
     * Tries the full locale tag, then the language code, then "en-US". E.g. if the tag is "fr-CA"
     * and the language code is "fr", the order is fr-CA, fr, en-US, and null comes back only when
     * all three fail.
     */
    public String resolveLocalized(Context context, AdData adData, String key) {
        String str;
        String locale = AdUtils.getLocaleTag(context);
        str = readLocalizedString(context, adData.getOfferId(), locale, key);
        if (str == null) {
            locale = AdUtils.getLanguageCode(context);
            str = readLocalizedString(context, adData.getOfferId(), locale, key);
        }
        if (str == null) {
            str = readLocalizedString(context, adData.getOfferId(), "en-US", key);
        }
        return str;
    }
}
