/*
 * Holds two long values and a sparse map of objects, and has a Parcelable Stub that carries the
 * two longs plus an int id through a Parcel. Both toString methods report the fields, and the
 * outer one reports the map's size instead of its contents.
 */
package com.zenrivio.android.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public final class RuntimeRepository {
    private long magic1;
    private long magic2;
    private SparseArray<Object> values;

    @Override
    public String toString() {
        // Reports size 0 when the map is null.
        return "RuntimeRepository { magic1 = " + magic1 + ", magic2 = " + magic2 + ", size = " + (values == null ? 0 : values.size()) + " }";
    }

    public static final class Stub implements Parcelable {
        final long magic1;
        final long magic2;
        final int id;

        /**
         * Fields are read in the same order writeToParcel writes them, two longs then the int;
         * changing one order without the other corrupts the stub.
         */
        private Stub(Parcel in) {
            magic1 = in.readLong();
            magic2 = in.readLong();
            id = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(magic1);
            dest.writeLong(magic2);
            dest.writeInt(id);
        }

        @Override
        public String toString() {
            return "RuntimeRepository.Stub { magic1 = " + magic1 + ", magic2 = " + magic2 + ", id = " + id + " }";
        }

        /**
         * Android's Parcel looks up this static CREATOR field to rebuild Stub objects; newArray
         * supplies typed arrays.
         */
        public static final Parcelable.Creator<Stub> CREATOR
                = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel in) {
                return new Stub(in);
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }
        };
    }

}
