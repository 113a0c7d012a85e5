/*
 * Builds analytics events for three card actions (taken, flagged and dismissed) and hands each to
 * GATracker. Each public method passes an action code of 1, 2 or 3 to sendCardEvent. That code
 * picks the event id, the action text and the user-initiated flag. sendCardEvent then attaches an
 * optional trigger, sets the shared feature and category, and maps the card id to a label
 * resource. All texts are resolved from string resources, so every call needs a Context with
 * resources.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

public class ReportCardTracker {


    /**
     * Sends action code 1 with no trigger, so the event is user-initiated and carries an empty
     * custom parameter map.
     */
    public static void reportCardTaken(Context context, int cardId, int size){
        sendCardEvent(context, 1, cardId, size, null);
    }

    /**
     * cardType chooses the trigger text. Type 4, and any type not listed, keep the battery
     * stop-hog-app trigger. Types 1 and 19 share the quick boost trigger, and the others each have
     * their own; for example, type 8 yields the storage clean files trigger.
     */
    public static void reportCardFlagged(Context context, int cardId, int cardType){
        int trigger = R.string.ga_trigger_card_flag_battery_stop_hog_app;
        if(4 != cardType){
            if(1 == cardType){
                trigger = R.string.ga_trigger_card_flag_quick_boost;
            }else if(19 == cardType){
                trigger = R.string.ga_trigger_card_flag_quick_boost;
            }else if(2 == cardType){
                trigger = R.string.ga_trigger_card_flag_memory_clean;
            }else if(3 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_junk;
            }else if(7 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_app;
            }else if(8 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_files;
            }else if(9 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_similar;
            }else if(16 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_blur;
            }else if(17 == cardType){
                trigger = R.string.ga_trigger_card_flag_storage_clean_recovery;
            }
        }
        // Flag events use code 2 and size -1, and every cardType resolves to a trigger string.
        sendCardEvent(context, 2, cardId, -1, context.getResources().getString(trigger));
    }

    public static void reportCardDismissed(Context context, int cardId){
        DebugLog.debug("GAReportRetention", "reportCardDismissed");
        // Dismissals use code 3 and no trigger.
        sendCardEvent(context, 3, cardId, -1, null);
    }


    /**
     * The what argument selects the event kind. A value other than 1, 2 or 3 leaves the event id,
     * action and user-initiated fields unset, but the event is still sent with the common fields
     * and a label.
     */
    private static void sendCardEvent(Context context, int what, int cardId, int size, String trigger){
        // Default label, used for any card id not matched below; for example, 5 or 258.
        int lable = R.string.ga_event_lable_card_item_quick_boost_summary;
        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        if(1 == what){
            analyticsEvent.setEvent(context.getResources().getString(R.string.ga_unique_id_card_action_taken));
            // Only taken events get a custom parameter map, and it stays empty.
            HashMap<String, String> params = new HashMap<>();
            analyticsEvent.setUserInitiated(true);
            analyticsEvent.setCustomParams(params);
            analyticsEvent.setAction(context.getResources().getString(R.string.ga_action_card_action_taken));
        }else if(2 == what){
            analyticsEvent.setUserInitiated(false);
            analyticsEvent.setEvent(context.getResources().getString(R.string.ga_unique_id_card_flagged));
            analyticsEvent.setAction(context.getResources().getString(R.string.ga_action_card_flagged));
        }else if(3 == what){
            analyticsEvent.setUserInitiated(true);
            analyticsEvent.setEvent(context.getResources().getString(R.string.ga_unique_id_card_dismissed));
            analyticsEvent.setAction(context.getResources().getString(R.string.ga_action_card_dismissed));
        }
        // Only reportCardFlagged passes a trigger; the other two pass null, so setTrigger is
        // skipped.
        if(null != trigger){
            analyticsEvent.setTrigger(trigger);
        }
        // Every event is interactive and shares the same feature and category.
        analyticsEvent.setInteractive(true);
        analyticsEvent.setFeature(context.getResources().getString(R.string.ga_feature_performance));
        analyticsEvent.setCategory(context.getResources().getString(R.string.ga_category_card));
        // Card ids 1 to 19 map to the summary labels matching reportCardFlagged's types, and ids
        // from 257 upward have labels of their own. For example, 263 yields the data usage
        // set-limit label. Ids such as 280 and 281 from the card lists are not matched, so they
        // keep the default quick boost summary label.
        if(4 == cardId){
            lable = R.string.ga_event_lable_card_item_battery_no_overuse;
        }else if(19 == cardId || 1 == cardId){
            lable = R.string.ga_event_lable_card_item_quick_boost_summary;
        }else if(2 == cardId){
            lable = R.string.ga_event_lable_card_item_memory_summary;
        }else if(3 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_junk_clean;
        }else if(7 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_app_clean;
        }else if(8 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_file;
        }else if(9 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_similar;
        }else if(16 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_blurry;
        }else if(17 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_summary_recovery;
        }else if(259 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_clean_junk;
        }else if(260 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_clean_ad_junk;
        }else if(261 == cardId){
            lable = R.string.ga_event_lable_card_item_battery_sensor_disable;
        }else if(262 == cardId){
            lable = R.string.ga_event_lable_card_item_battery_apps_stop;
        }else if(263 == cardId){
            lable = R.string.ga_event_lable_card_item_data_usage_set_limt;
        }else if(264 == cardId){
            lable = R.string.ga_event_lable_card_item_data_usage_review;
        }else if(265 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_clean_unsued_apps;
        }else if(272 == cardId){
            lable = R.string.ga_event_lable_card_item_memory_clean_enable_one_tap;
        }else if(257 == cardId){
            lable = R.string.ga_event_lable_card_item_memory_clean;
        }else if(277 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_gallery;
        }else if(278 == cardId){
            lable = R.string.ga_event_lable_card_item_storage_feature;
        }else if(274 == cardId){
            lable = R.string.ga_event_lable_card_item_ad;
        }else if(279 == cardId){
            lable = R.string.ga_event_lable_card_item_tips;
        }
        analyticsEvent.setLabel(context.getResources().getString(lable));
        GATracker.track(context, analyticsEvent);
    }



}
