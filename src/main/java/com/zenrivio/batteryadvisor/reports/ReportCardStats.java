package com.zenrivio.batteryadvisor.reports;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.RankIcons;

public class ReportCardStats {

    /**
     * Any stored value below 1, including a missing one, resets the count to 1; otherwise it goes
     * up by one, for example 4 becomes 5.
     */
    public static void incrementSuccessCount(Context context){
        int count = RankIcons.ActionRecorder.getInt(context, "count_action_success");
        if(count >= 1){
            RankIcons.ActionRecorder.put(context, "count_action_success", ++count);
        }else{
            RankIcons.ActionRecorder.put(context, "count_action_success", 1);
        }
    }

    /**
     * Records that the unused card has been launched; the flag is never cleared here.
     */
    public static void markUnusedCardLaunched(Context context){
        RankIcons.ActionRecorder.put(context, "extra_unused_card_first_launched", true);
    }

    public static boolean isUnusedCardLaunched(Context context){
        return RankIcons.ActionRecorder.getBoolean(context, "extra_unused_card_first_launched");
    }
}
