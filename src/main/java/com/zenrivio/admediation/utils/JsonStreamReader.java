/*
 * Reads a stream as UTF-8 text and parses it as one JSON object, returning null on any read or
 * parse failure and closing the stream in every case.
 */
package com.zenrivio.admediation.utils;

import com.zenrivio.android.b.LogFacade;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamReader {

    private static final String TAG = JsonStreamReader.class.getSimpleName();

    public static JSONObject readJsonObject(InputStream inputStream) {
        try {
            // The buffer size comes from available() and a single read fills it, so only the bytes
            // the stream reports as available at that moment are parsed.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        }
        catch (IOException e) {
            LogFacade.logWarning(TAG, "IOException", e);
        }
        catch (JSONException e) {
            LogFacade.logWarning(TAG, "IOException", e);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    LogFacade.logWarning(TAG, "IOException", e);
                }
            }
        }
        return null;
    }
}
