/*
 * A lock handle that wraps the RuntimeRepository stub for one registered lock. It can be passed
 * through a Parcel and later handed back to the manager, which releases the lock by that stub.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.utils.RuntimeRepository;

final class SustentionLockImpl implements SustentionLock {
	/**
	 * Key that SustentionManagerImpl.releaseLock removes from its repository, so it must survive
	 * parcelling unchanged.
	 */
	RuntimeRepository.Stub stub;
	
	public SustentionLockImpl(RuntimeRepository.Stub stub) {
		this.stub = stub;
	}
	
	/**
	 * The parcel layout is exactly the stub's own, written by writeToParcel, so the two must stay
	 * in step.
	 */
	private SustentionLockImpl(Parcel in) {
		stub = RuntimeRepository.Stub.CREATOR.createFromParcel(in);
	}
	
	@Override
	public void releaseLock(Context context) {
		// The manager is looked up on each call; with none registered, the release does nothing.
		new SustentionManagerDelegate(context).releaseLock(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		stub.writeToParcel(out, flags);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("SustentionLockImpl { stub = ");
		builder.append(stub);
		builder.append(" }");
		return builder.toString();
	}

	public static final Parcelable.Creator<SustentionLockImpl> CREATOR = new Parcelable.Creator<SustentionLockImpl>() {
        public SustentionLockImpl createFromParcel(Parcel in) {
            return new SustentionLockImpl(in);
        }

        public SustentionLockImpl[] newArray(int size) {
            return new SustentionLockImpl[size];
        }
    };
}
