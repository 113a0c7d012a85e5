/*
 * Static helpers that store report-card state through ActionRecorder: a running success count and
 * a one-time launch flag for the unused card.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;

public class ReportCardStats {

    /**
     * A stored value below 1 is replaced by 1; otherwise the pre-increment stores count + 1, so 4
     * becomes 5.
     */
    public static void incrementSuccessCount(Context context){
        int count = ActionRecorder.getInt(context, "count_action_success");
        if(count >= 1){
            ActionRecorder.put(context, "count_action_success", ++count);
        }else{
            ActionRecorder.put(context, "count_action_success", 1);
        }
    }

    /**
     * Sets the flag that isUnusedCardLaunched reads back.
     */
    public static void markUnusedCardLaunched(Context context){
        ActionRecorder.put(context, "extra_unused_card_first_launched", true);
    }

    public static boolean isUnusedCardLaunched(Context context){
        return ActionRecorder.getBoolean(context, "extra_unused_card_first_launched");
    }
}
