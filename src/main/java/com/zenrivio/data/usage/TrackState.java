/*
 * Holds one usage-tracking snapshot: a UsagePair for the top app, a flag asking for a forced save,
 * and the wall-clock and since-boot times taken when the object is built, plus an optional session
 * id and name and an enabled flag that starts true. toString renders the snapshot as a JSON object
 * whose creation time is formatted as a date.
 */
package com.zenrivio.data.usage;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.zenrivio.data.sdk.DateFormatUtils;

public class TrackState {
	private boolean forceSave = false;
    private UsagePair topAppPair = null;
    
    /**
     * Both times are taken at construction; elapsedRealtime counts from boot and does not move
     * when the wall clock is reset.
     */
    private long createdAt = System.currentTimeMillis();
    private long elapsedRealtime = SystemClock.elapsedRealtime();
    
    private String sessionId;
    private String sessionName;
    
    private boolean enabled = true;
    
    public TrackState() {
        this.topAppPair = new UsagePair();
    }
    
    /**
     * A null pair is replaced by an empty UsagePair, so getNewCount and toString never dereference
     * null.
     */
    public TrackState(UsagePair pair, boolean force) {
        if (pair != null) {
            this.topAppPair = pair;
        } else {
            this.topAppPair = new UsagePair();
        }
        
        this.forceSave = force;
    }

    public int getNewCount() {
        return topAppPair.newCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    public boolean isForceSave() {
        return forceSave;
    }

    @Override
    public String toString() {
        // The "HH" pattern is a 24-hour clock, so 9:00 and 21:00 print differently.
        String date = DateFormatUtils.format("yyyy-MM-dd HH:mm:ss", this.getCreatedAt()).toString();
        JsonObject json = new JsonObject();

        json.addProperty("TopAppTrack", topAppPair.toString());
        json.addProperty("ForceSave", isForceSave());
        json.addProperty("Time", date);
        json.addProperty("ElapsedRealtime", this.getElapsedRealtime());
        
        return json.toString();
    }

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionName the sessionName to set
	 */
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * @return the sessionName
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
