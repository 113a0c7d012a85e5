package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.debug.DebugLog;

import java.io.Serializable;

/**
 * Holds objects under integer ids and hands out Stubs that can be passed across processes. The
 * magic value ties each Stub to the repository instance that issued it.
 */
public final class RuntimeRepository {
    private final SparseArray<Object> objects;
    private final long magic;
    private final String name;
    private int nextId;

    private RuntimeRepository(String name) {
        // Boot-relative time acts as the instance tag. A Stub from an earlier repository, or one
        // from before a process restart, will almost surely carry a different magic and be
        // rejected.
        this.magic = SystemClock.elapsedRealtime();
        this.nextId = 0;
        this.objects = new SparseArray<Object>();
        this.name = name;
    }

    /**
     * Create a RuntimeRepository instance whose logger name is {@code name}
     */
    public static RuntimeRepository create(String name) {
        return new RuntimeRepository(name);
    }

    /**
     * Add an {@code object} to the repository and create a Stub of this
     * {@code object}
     */
    public synchronized <T> Stub add(T object) {
        // append() is valid here because nextId only grows, so keys arrive in ascending order. The
        // id is read before the increment on the next line.
        this.objects.append(this.nextId, object);

        Stub ret = new Stub(this.magic, this.nextId++);
        if (DebugLog.isLoggable(this.name, Log.DEBUG)) {
            DebugLog.debug(this.name, this.toString() + " add(" + object + ") = " + ret);
        }
        return ret;
    }

    public synchronized int size() {
        return this.objects.size();
    }

    /**
     * Remove an object from the repository according to the given Stub and type
     * 
     * @param stub
     *            used to get an object
     * @param valueType
     *            the expected type of the object
     * @return null if the stub is invalidate or the type of object is different
     *         with valueType
     */
    @SuppressLint("NewApi")
    public synchronized <T> T remove(Stub stub, Class<T> valueType) {
        T ret = null;

        // A foreign or stale Stub yields null and removes nothing.
        if (stub.magic == this.magic) {
            int pos = this.objects.indexOfKey(stub.id);
            if (pos >= 0) {
                Object value = this.objects.valueAt(pos);
                // On a type mismatch the entry stays in place, so a later call with the right type
                // can still take it. A stored null matches any type.
                if (value == null || valueType.isInstance(value)) {
                    // removeAt(int) exists only from Honeycomb on; older releases fall back to
                    // removing by key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        this.objects.removeAt(pos);
                    } else {
                        this.objects.remove(stub.id);
                    }
                    ret = valueType.cast(value);
                }
            }
        }

        if (DebugLog.isLoggable(this.name, Log.DEBUG)) {
            DebugLog.debug(this.name, this.toString() + " remove(" + stub + ", " + valueType + ") = " + ret);
        }

        return ret;
    }

    @Override
    public String toString() {
        return new StringBuilder(64).append("RuntimeRepository { magic = ").append(this.magic).append(", size = ")
                .append(this.objects.size()).append(" }").toString();
    }

    /**
     * An identity, when passed to other processes through Intents, can later be
     * get its corresponding object
     */
    public static final class Stub implements Parcelable, Serializable {
        final long magic;
        final int id;

        Stub(long magic, int id) {
            this.magic = magic;
            this.id = id;
        }

        private Stub(Parcel in) {
            this.magic = in.readLong();
            this.id = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.magic);
            dest.writeInt(this.id);
        }

        public static final Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel in) {
                return new Stub(in);
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }
        };

        @Override
        public String toString() {
            return new StringBuilder(128).append("RuntimeRepository.Stub { magic = ").append(this.magic)
                    .append(", id = ").append(this.id).append(" }").toString();
        }

        private static final long serialVersionUID = 2202536899216474585L;
    }
}
