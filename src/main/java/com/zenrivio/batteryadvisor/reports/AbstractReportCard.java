/*
 * Holds the context and fixed data shared by report-card subclasses: ordered lists of card ids for
 * battery, memory, storage and six priority layouts, plus the preference key strings for category
 * card priority. Each list is an ordering of the same pool of ids.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;

public abstract class AbstractReportCard {

    protected Context context;

    /**
     * Every array here starts with 274 and ends with 280, 281.
     */
    protected int[] batteryCardIds = {274, 262, 261, 278, 264, 265, 277, 263, 272, 280, 281};
    /**
     * Same as batteryCardIds with 259 inserted after 264.
     */
    protected int[] batteryCardIdsWithJunk = {274, 262, 261, 278, 264, 259, 265, 277, 263, 272, 280, 281};
    protected int[] memoryCardIds = {274, 257, 262, 261, 278, 264, 265, 277, 263, 272, 280, 281};
    protected int[] storageCardIds = {274, 257, 259, 278, 264, 265, 277, 263, 280, 281};
    /**
     * A and B hold identical lists, as do C and D, and E and F; C is A without 278, and E is C
     * with 264 and 277 swapped.
     */
    protected int[] priorityCardIdsA = {274, 259, 257, 262, 261, 278, 264, 277, 263, 272, 280, 281};
    protected int[] priorityCardIdsB = {274, 259, 257, 262, 261, 278, 264, 277, 263, 272, 280, 281};
    protected int[] priorityCardIdsC = {274, 259, 257, 262, 261, 264, 277, 263, 272, 280, 281};
    protected int[] priorityCardIdsD = {274, 259, 257, 262, 261, 264, 277, 263, 272, 280, 281};
    protected int[] priorityCardIdsE = {274, 259, 257, 262, 261, 277, 264, 263, 272, 280, 281};
    protected int[] priorityCardIdsF = {274, 259, 257, 262, 261, 277, 264, 263, 272, 280, 281};

    protected String memoryPriorityKey = "extra_category_card_priority_memory";
    protected String batteryPriorityKey = "extra_category_card_priority_battery";
    protected String storagePriorityKey = "extra_category_card_priority_storage";
    /**
     * Holds the same string as storagePriorityKey.
     */
    protected String storagePriorityKeyAlt = "extra_category_card_priority_storage";
}
