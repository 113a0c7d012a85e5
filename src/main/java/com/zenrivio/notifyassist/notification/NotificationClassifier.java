/*
 * Turns a posted Android notification into either a NotificationLog or a tally of bucket counts.
 * It does this by running its text through a text classifier and then resolving the result to a
 * stored label and bucket. All three public entry points require a non-empty title and send each
 * piece of text through the private classify method. classify walks a priority list from
 * LabelCache in order. A "content" entry maps the classifier output to a label stored in
 * StoreCache. An "app" entry prefers a bucket resolved for the app id and returns early when one
 * exists.
 */
package com.zenrivio.notifyassist.notification;

import android.app.Notification;
import android.content.Context;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.textclassifier.TextClassifier;
import com.zenrivio.notifyassist.setup.LabelCache;
import com.zenrivio.notifyassist.datastore.StoreCache;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.notification.models.BucketCounts;
import com.zenrivio.notifyassist.notification.models.NotificationLog;
import com.zenrivio.notifyassist.util.NotifUtils;
import com.zenrivio.notifyassist.util.Prefs;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NotificationClassifier {

    private static final String logTag = NotificationClassifier.class.getSimpleName();
    private Context context;

    public NotificationClassifier(Context context){
        this.context = context;
    }

    /**
     * Takes the body from EXTRA_TEXT, or else from EXTRA_TEXT_LINES joined with a space after each
     * line. For example, lines "a" and "b" give "a b ". It returns null when the title or body is
     * empty or when classification yields no label.
     */
    public NotificationLog classifyFromExtras (Notification notification,
                                               int appId) {

        NotificationLog notificationLog = null;

        String title = "";
        CharSequence charSequenceTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        if(charSequenceTitle != null) {
            title = charSequenceTitle.toString();
        }
        // Returning early here skips classification entirely for notifications that have no title.
        if(title == null || title.length() == 0)
            return notificationLog;

        String text = "";
        CharSequence charSequenceText = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        if(charSequenceText != null){
            text = charSequenceText.toString();
        } else {
            CharSequence [] charSequenceTextLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if(charSequenceTextLines != null && charSequenceTextLines.length > 0){
                for(CharSequence cSAVal : charSequenceTextLines){
                    text = text + cSAVal + " ";
                }
            }
        }

        if(!text.isEmpty()){
            Label label = classify(text, title, appId);

            if(label == null) {
                ConsoleLogger.info(logTag, "ERROR:Label Obj is null after classification");
            } else {
                ConsoleLogger.error(logTag, "Bucket Id after scanning wrt Rule Hierarchy:"+label.getBucketId());
                // A bucket of -1 means neither a stored label nor an app bucket resolved it,
                // because classify starts from Label("", -1). Such a result is stored in bucket 1.
                if(label.getBucketId() == -1) {
                    //Unresolved bucket falls back to bucket 1
                    label.setBucketId(1); //Bucket 1
               }
                ConsoleLogger.debug(logTag, "Final bucket Id:" + label.getBucketId());
                // The log takes its timestamp from the notification's when field, not from the
                // moment of classification. Every log starts out unseen.
                long createdTime =  notification.when;
                notificationLog = new NotificationLog(appId,
                        label.getBucketId(),
                        title,
                        text,
                        label.getName(),
                        createdTime, false, NotifUtils.getDisplayName(title));
            }
        }

        return notificationLog;
    }

    /**
     * Works like classifyFromExtras, but the body comes only from tickerText, and there is no
     * line-array fallback.
     */
    public NotificationLog classifyFromTicker (Notification notification,
                                               int appId) {

        NotificationLog notificationLog = null;

        String title = "";
        CharSequence charSequenceTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        if(charSequenceTitle != null)
            title = charSequenceTitle.toString();
        if(title == null || title.length() == 0)
            return notificationLog;

        String text = "";
        CharSequence charSequenceText = notification.tickerText;
        if(charSequenceText != null){
            text = charSequenceText.toString();
        }

        if(!text.isEmpty()){
            Label label = classify(text, title, appId);

            if(label == null) {
                ConsoleLogger.info(logTag, "ERROR:Label Obj is null after classification");
            } else {
                ConsoleLogger.error(logTag, "Bucket Id after scanning wrt Rule Hierarchy:" + label.getBucketId());
                if(label.getBucketId() == -1) {
                    //Unresolved bucket falls back to bucket 1
                    label.setBucketId(1); //Bucket 1
                }
                ConsoleLogger.debug(logTag, "Final bucket Id:" + label.getBucketId());
                long createdTime =  notification.when;
                notificationLog = new NotificationLog(appId,
                        label.getBucketId(),
                        title,
                        text,
                        label.getName(),
                        createdTime, false, NotifUtils.getDisplayName(title));
            }
        }

        return notificationLog;
    }

    /**
     * Classifies each line of EXTRA_TEXT_LINES on its own and tallies the results instead of
     * building a log. It returns null when extras or the line array is missing, when the array is
     * empty, or when the title is empty.
     */
    public BucketCounts classifyMultiLine (Notification notification,
                                           int appId) {

        BucketCounts bucketCounts = null;

        CharSequence [] charSequenceTextLines = null;
        if(notification.extras != null) {
            charSequenceTextLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        }

        if(charSequenceTextLines == null)
            return bucketCounts;

        if(charSequenceTextLines.length > 0){

            String title = "";
            CharSequence charSequenceTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if(charSequenceTitle != null)
                title = charSequenceTitle.toString();
            if(title == null || title.length() == 0)
                return bucketCounts;

            bucketCounts = new BucketCounts();

            // Null lines are skipped without counting. For example, lines resolving to buckets 1,
            // -1, 2 and 5 give a bucket-one count of 2, a bucket-two count of 1 and an other count
            // of 1.
            for(CharSequence cSAVal : charSequenceTextLines){
                if(cSAVal != null) {
                    Label label = classify(cSAVal.toString(), title, appId);
                    if (label == null) {
                        ConsoleLogger.info(logTag, "ERROR MultiLine classification:Label Obj is null after classification");
                        // A single unresolved line discards the counts for every line classified
                        // so far.
                        return null;
                    } else {
                        ConsoleLogger.error(logTag, "MultiLine Classification, Bucket Id after scanning wrt Rule Hierarchy:" + label.getBucketId());
                        if(label.getBucketId() == 1 || label.getBucketId() == -1){
                            //Bucket 1
                            bucketCounts.setBucketOneCount(bucketCounts.getBucketOneCount() + 1);
                        } else if(label.getBucketId() == 2){
                            //Bucket 2
                            bucketCounts.setBucketTwoCount(bucketCounts.getBucketTwoCount() + 1);
                        } else {
                            //Other Bucket
                            bucketCounts.setOtherCount(bucketCounts.getOtherCount() + 1);
                        }
                    }
                }

            }

        }

        return bucketCounts;
    }

    /**
     * Walks the priority map in insertion order, and entry names are matched without regard to
     * case. A "content" entry classifies title plus text and looks up the result by name in
     * StoreCache. An "app" entry classifies again and asks for a bucket for appId. If that bucket
     * is not -1, it returns at once with the classifier name and that bucket. Otherwise the loop
     * keeps any content result already found.
     */
    private Label classify(String text, String title, int appId){

        String textToClassify;

        // This default is returned when no entry matches either name. Callers then map its -1
        // bucket to bucket 1.
        Label finalLabel = new Label("", -1);

        String label = "";
        LinkedHashMap<Integer,String> payLoadPriority = LabelCache.getLabelNames();
        for(int items : payLoadPriority.keySet()) {
            String ranking=payLoadPriority.get(items);
            if(ranking.equalsIgnoreCase("content")) {
                // Reuses a classification made earlier in the loop instead of calling the
                // classifier again.
                if (label == null || label.length() == 0) { //Don't repeat if classification has taken place.
                    textToClassify = NotificationHelper.joinWithSpace(title, text);
                    ConsoleLogger.debug(logTag, "Text to Classify:" + textToClassify);
                    label = TextClassifier.classify(context, textToClassify,Prefs.getUuid(context));
                }
                HashMap<String, Label> labelsByName = StoreCache.getInstance(context).getLabelsByName();
                Label lblnew = null;
                if (labelsByName == null) {
                    lblnew = null;
                } else {
                    lblnew = labelsByName.get(label);
                }
                // May become null when the label cache is null or holds no label of that name. A
                // null here survives unless a later "app" entry resolves a bucket.
                finalLabel = lblnew;
            }
            if(ranking.equalsIgnoreCase("app")){
                textToClassify = NotificationHelper.joinWithSpace(title, text);
                ConsoleLogger.debug(logTag, "Text to Classify:" + textToClassify);
                label = TextClassifier.classify(context, textToClassify,Prefs.getUuid(context));
                int bucket;
                bucket = NotificationHelper.resolveBucket(context, appId);
                // The order of entries decides priority. If "app" comes first and resolves,
                // content matching never runs. If "content" comes first, a resolved app bucket
                // still replaces its result.
                if(bucket != -1) {
                    finalLabel = new Label(label, bucket);
                    return finalLabel;
                }
            }
        }
        return finalLabel;
    }

}
