package com.zenrivio.admediation;

import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;

import java.lang.reflect.Field;

/**
 * The ad part's remote values as the configuration server hands them to the app: Leanplum
 * variables, which the configured source (LeanplumConfigManager) reads before the shipped
 * defaults. A null value is one the server does not send.
 */
public class RemoteValues {
    @Variable public static String show_ads;
    @Variable public static String show_two_click_ads;
    @Variable public static String skip_facebook_network_check;
    @Variable public static String storage_url;
    @Variable public static String valid_offers;
    @Variable public static String placement_quick_boost_offers;
    @Variable public static String news_api_key;
    @Variable public static String newsAPI_sources;
    @Variable public static String techNews_sources;
    @Variable public static String aa_feeds;
    @Variable public static String AA_FEED_DOWNLOAD_LIMIT;
    @Variable public static String discover_category;
    @Variable public static String news_header;
    @Variable public static String news_looper;
    @Variable public static String numberof_items_in_listview;
    @Variable public static String discover_page_layout_selection;

    /** Nothing sent; the variables are made known to Leanplum. */
    public static void clear() throws IllegalAccessException {
        for (Field field : RemoteValues.class.getDeclaredFields()) {
            if (field.getType() == String.class) {
                field.set(null, null);
            }
        }
        Parser.parseVariablesForClasses(RemoteValues.class);
    }

    /** The offers as the server lists them: {"offers":[{...},...]}. */
    public static String offers(String... offers) {
        return "{\"offers\":[" + String.join(",", offers) + "]}";
    }
}
