/*
 * Holds the preference key names for the news list's header part, loop part and item count.
 */
package com.zenrivio.admediation.utils;

public class NewsPrefKeys {

    public static String newsHeaderPart = "news_header_part";
    public static String newsLoopPart = "news_loop_part";
    public static String numberOfItemsInListView = "numberof_items_in_listview";

}
