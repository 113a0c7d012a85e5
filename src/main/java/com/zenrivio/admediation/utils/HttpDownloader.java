package com.zenrivio.admediation.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches feeds, offers and the revenue sheet over HTTP; a failed request gives null.
 */
public class HttpDownloader {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Opens the body of a GET request, or null when the server cannot be reached or does not
     * answer 200.
     */
    public InputStream openStream(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream download(String url) {
        return openStream(url);
    }

    public InputStream openFeedStream(String url) {
        return openStream(url);
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public String readText(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }
}
