package com.zenrivio.notifyassist.datastore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A label the classifier gives a notification ("Bill", "Promotion", ...) and the bucket its
 * notifications go to; a row of the labels table.
 */
public class Label implements Parcelable {
    private int id;
    private String name;
    private int bucketId;

    public static final Creator<Label> CREATOR = new Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel in) {
            return new Label(in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };

    public Label(int id, String name, int bucketId) {
        this.id = id;
        this.name = name;
        this.bucketId = bucketId;
    }

    public Label(String name, int bucketId) {
        this(0, name, bucketId);
    }

    public String getName() {
        return name;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(bucketId);
    }
}
