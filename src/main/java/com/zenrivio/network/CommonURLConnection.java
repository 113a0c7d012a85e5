package com.zenrivio.network;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

public final class CommonURLConnection {
	
	/**
	 * @param context Context
	 * @param url Reference to the {@link java.net.URL} for this connection.
	 * @return A new {@link HttpURLConnection}.
	 * @throws IOException
	 */
	public static HttpURLConnection openConnection(Context context, URL url) throws IOException {
		// The cast assumes an http or https URL; any other scheme fails with ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) ConnectionCompat.openConnection(url);
		initConnection(context, connection);
		return connection;
	}
	
	/**
	 * @param context Context
	 * @param url Reference to the {@link java.net.URL} for this connection.
	 * @return A new {@link HttpURLConnection}.
	 * @throws IOException
	 */
	public static HttpURLConnection openConnection(Context context, String url)
			throws IOException {
		return openConnection(context, new URL(url));
	}
	
	private final static void initConnection(Context context, HttpURLConnection connection) {
		try {
			// Uses the same storage and keys as CommonHttpClient, so both connection types share
			// their timeouts.
			Storage storage = (Storage) new StorageManagerDelegate(context).getStorage("global.network");
			int conn_timeout = storage.getInt("conn_timeout", -1);
			// Zero or negative stored timeouts leave the connection defaults in place.
			if (conn_timeout > 0) {
				connection.setConnectTimeout(conn_timeout);
		    } 
		    int so_timeout = storage.getInt("so_timeout", -1);
		    if (so_timeout > 0) {
		    	connection.setReadTimeout(so_timeout);
		    }
		    // Redirects are enabled only if reading the storage succeeded, since this line sits
		    // inside the try.
		    connection.setInstanceFollowRedirects(true);
		} catch (Exception e) {
			// A failure leaves the connection with its defaults, and it is still returned.
			DebugLog.warnThrowable("CommonURLConnection", "initConnection()", e);
		}
	}
}
