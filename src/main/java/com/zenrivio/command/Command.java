/*
 * Command holds a token and a map of string fields and turns them into one line of the form token
 * followed by " -key value" pairs. toString and toStrings choose the acknowledgement format when
 * direction is OUTGOING_SERVER_ACK, which writes only the y, z and i fields. Otherwise they use
 * buildString, which writes every field except "pin" and escapes hyphens in values. Subclasses
 * supply execute.
 */
package com.zenrivio.command;

import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map.Entry;

import org.apache.http.util.ByteArrayBuffer;

public abstract class Command {
	public enum Direction {
		INCOMING_FROM_SERVER, INCOMING_PLAIN_TEXT, OUTGOING_SERVER_CMD, OUTGOING_SERVER_ACK, LOCAL, UNKNOWN, MUGSHOT
	};
	
	public enum AckKeys {
		y, z
	}
	
	public enum FooterKeys {
		i
	}
	
	private String token;	
	private HashMap<String, String> fields;

	protected Direction direction;
	public ByteArrayBuffer buffer;
	boolean sent;
	
	public String getToken() {
		return token;
	}
	
	public Collection<Entry<String, String>> getFieldEntries() {
		return fields.entrySet();
	}
	
	public void putField(String key, String value) {
		if(DebugLog.isLoggable("Command", Log.DEBUG)) {
    		DebugLog.debug("Command", "PutField token " + token + " key " + key + " Value "+value);
		}
		fields.put(key, value);
	}

	public String getField(String key) {
		if(DebugLog.isLoggable("Command", Log.DEBUG)) {
    		DebugLog.debug("Command", "getField token " + token + " key " + key);
		}		
		return fields.get(key);
	}
	
	public void setDirection(Direction direction) {
		this.direction = direction;
	}
	
	public String buildString(boolean forceBuild) {
		StringBuilder sb = new StringBuilder(20);
		sb.append(getToken());
		for(Entry<String, String> entry : getFieldEntries()) {
			// The "pin" field is left out of the built string, though it stays in the field map.
			if(!(entry.getKey().equals("pin"))) {			
				// Keys are lowercased and each "-" in a value becomes "~", which
				// CommandParser.applyFields turns back; e.g. token "ab" with field X=1-2 builds
				// "ab -x 1~2".
				sb.append(" -").append(entry.getKey().toLowerCase()).append(" ").append(entry.getValue().replaceAll("-","~"));// Escape hyphens, which separate fields
			}
		}
		if(DebugLog.isLoggable("Command", Log.DEBUG)) {
    		DebugLog.debug("Command", "Command string: " + sb.toString());
		}		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return direction == Direction.OUTGOING_SERVER_ACK ? buildAckString(false) : buildString(false);
	}
	
	protected String buildAckString(boolean forceBuild) {
		StringBuilder sb = new StringBuilder(20);
		sb.append(getToken());
		// Acknowledgements write y, then z, then the footer key i, skipping absent fields; unlike
		// buildString they neither escape values nor lowercase keys.
		for (AckKeys key : AckKeys.values()) {
			String value = getField(key.toString());
			if(value != null) {
				sb.append(" -").append(key.toString()).append(" ").append(value);
			}
		}
		for (FooterKeys key : FooterKeys.values()) {
			String value = getField(key.toString());
			if(value != null) {
				sb.append(" -").append(key.toString()).append(" ").append(value);
			}
		}
		
		return sb.toString();
	}

	public String[] toStrings() {
		return direction == Direction.OUTGOING_SERVER_ACK ? toAckStrings() :
		new String[] { buildString(true) };
	}
	
	protected String[] toAckStrings() {
		return new String[] { buildAckString(true) };
	}
	
	public ByteArrayBuffer getBuffer() {
		return buffer;
	}
	
	public boolean isSent() {
		return sent;
	}

	public abstract void execute();
}
