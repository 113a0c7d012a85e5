/*
 * A lock object that does nothing, returned by SustentionManagerDelegate when no implementation is
 * registered. It holds no state, so it writes nothing to a parcel and reads back as a fresh
 * instance.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

final class DummySustentionLock implements SustentionLock {
	public DummySustentionLock() {

	}
	
	@Override
	public void releaseLock(Context context) {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}
	
	/**
	 * Reads nothing from the parcel, matching writeToParcel, so a parcelled dummy never upsets the
	 * parcel's read position.
	 */
	public static final Parcelable.Creator<DummySustentionLock> CREATOR = new Parcelable.Creator<DummySustentionLock>() {
        public DummySustentionLock createFromParcel(Parcel in) {
            return new DummySustentionLock();
        }

        public DummySustentionLock[] newArray(int size) {
            return new DummySustentionLock[size];
        }
    };
}
