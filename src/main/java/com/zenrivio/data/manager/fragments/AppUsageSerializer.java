/*
 * Converts a list of AppUsageInfo records to and from a byte array with Java object serialization,
 * so the list can be stored or passed on as raw bytes. Neither direction throws to the caller.
 * serialize returns null for null input or an I/O error, and elements that are not Serializable
 * cause such an error. deserialize returns null for null input or any read or cast failure.
 */
package com.zenrivio.data.manager.fragments;

import android.util.Log;

import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.debug.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AppUsageSerializer{

	public static byte[] serialize(ArrayList<AppUsageInfo> appInfos) {
		byte[] eventsByte = null;
		if (appInfos != null) {
			ObjectOutputStream out = null;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				out = new ObjectOutputStream(bos);
				out.writeObject(appInfos);
				bos.close();
				eventsByte = bos.toByteArray();
			} catch (IOException e) {
				if (DebugLog.isLoggable("SerializableUtils", Log.DEBUG)) {
					DebugLog.debugThrowable("SerializableUtils", "serialize appInfos failed", e);
				}
			} finally {
				try {
					out.close();
				} catch (IOException ioEx){
					//do nothing
				}
			}
		}
		return eventsByte;
	}

	public static ArrayList<AppUsageInfo> deserialize(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		ObjectInputStream ois = null;
		ArrayList<AppUsageInfo> events = null;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(is);
			// Closing a ByteArrayInputStream has no effect, so ois can still read from it after
			// this.
			is.close();
			// The cast is unchecked: a stream holding something other than an ArrayList fails here
			// and returns null through the catch, but the element types are not checked.
			events = (ArrayList<AppUsageInfo>) ois.readObject();
		} catch (Exception e) {
            return null;
		} finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {

            }
		}
		return events;
	}
}
