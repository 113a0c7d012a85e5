/*
 * Models one classified notification. It moves between a database row, Android ContentValues and a
 * Parcel. NotificationLogMapper turns a cursor row into a log and a log back into column values,
 * storing the creation time as a formatted date string. The Parcel form writes and reads its
 * fields in one fixed order.
 */
package com.zenrivio.notifyassist.notification.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationLog implements Parcelable {


    int id;
    int appId;
    int bucketId;
    String title;
    String tickerText;
    String label;
    /**
     * Boxed, so it is null for logs built by the no-argument or Parcel constructors until setSeen
     * is called.
     */
    Boolean seen;
    long createdTime;
    String preprocessedTitle;


    /**
     * Required by Parcelable. Android uses it to rebuild logs from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<NotificationLog> CREATOR = new Creator<NotificationLog>() {
        @Override
        public NotificationLog createFromParcel(Parcel in) {
            return new NotificationLog(in);
        }

        @Override
        public NotificationLog[] newArray(int size) {
            return new NotificationLog[size];
        }
    };

    public NotificationLog() {

    }

    public NotificationLog(int appId, int bucketId, String title, String tickerText, String label, long createdTime, Boolean seen, String preprocessedTitle) {
        this.appId = appId;
        this.bucketId = bucketId;
        this.title = title;
        this.tickerText = tickerText;
        this.label = label;
        this.createdTime = createdTime;
        this.seen = seen;
        this.preprocessedTitle = preprocessedTitle;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing either side alone
     * would shift every later value.
     */
    public NotificationLog(Parcel in) {
        id = in.readInt();
        appId = in.readInt();
        bucketId = in.readInt();
        title = in.readString();
        tickerText = in.readString();
        label = in.readString();
        createdTime = in.readLong();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPreprocessedTitle() {
        return this.preprocessedTitle;
    }

    public void setPreprocessedTitle(String preprocessedTitle) {
        this.preprocessedTitle = preprocessedTitle;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }

    @Override
    public String toString() {
        // Returns only the id, so logs not yet loaded from the database print as "0".
        return "" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, appId, bucketId, title, tickerText, label and createdTime in that order. The
     * Parcel constructor must read them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(appId);
        parcel.writeInt(bucketId);
        parcel.writeString(title);
        parcel.writeString(tickerText);
        parcel.writeString(label);
        parcel.writeLong(createdTime);
    }


    public static class NotificationLogMapper {

        /**
         * Looks columns up by name, so column order in the query does not matter.
         */
        public static NotificationLog fromCursor(Cursor cursor) {

            NotificationLog notificationLog = new NotificationLog();
            notificationLog.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            notificationLog.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
            notificationLog.setBucketId(cursor.getInt(cursor.getColumnIndex("bucket_id")));
            notificationLog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notificationLog.setTickerText(cursor.getString(cursor.getColumnIndex("ticker_text")));
            notificationLog.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            // Any stored value other than 1 reads as unseen.
            notificationLog.setSeen(cursor.getInt(cursor.getColumnIndex("is_seen")) == 1);
            notificationLog.setPreprocessedTitle(cursor.getString(cursor.getColumnIndex("preprocessed_title")));

            String createdDateStr = cursor.getString(cursor.getColumnIndex("created_date"));

            // Uses the same pattern and locale as toContentValues, so a value written on a device
            // parses back on it. SSSS pads milliseconds to four digits: 7 ms is written as "0007"
            // and parsed back as 7.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US);
            Date parsedData = new Date();
            // Stays -1 when the stored date string cannot be parsed, and the log is returned
            // anyway with that time.
            long createdTime = -1;
            try {
                parsedData = simpleDateFormat.parse(createdDateStr);
                createdTime = parsedData.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            notificationLog.setCreatedTime(createdTime);

            return notificationLog;
        }

        /**
         * Leaves out _id, so the database can assign it on insert. The id on the log object is
         * ignored here.
         */
        public static ContentValues toContentValues(NotificationLog notificationLog) {

            ContentValues contentValues = new ContentValues();

            contentValues.put("app_id", notificationLog.getAppId());
            contentValues.put("bucket_id", notificationLog.getBucketId());
            contentValues.put("title", notificationLog.getTitle());
            contentValues.put("ticker_text", notificationLog.getTickerText());
            contentValues.put("label", notificationLog.getLabel());
            contentValues.put("is_seen", notificationLog.getSeen());
            contentValues.put("preprocessed_title", notificationLog.getPreprocessedTitle());

            // Formats with the device's default time zone, the same zone fromCursor parses with.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US);
            String createdDate = simpleDateFormat.format(new Date(notificationLog.getCreatedTime()));

            contentValues.put("created_date", createdDate);
            contentValues.put("is_seen", notificationLog.getSeen());

            return contentValues;
        }


    }
}
