/*
 * Reads a whole asset into a UTF-8 string, sizing the buffer from available() and filling it with
 * a single read; returns null if the asset cannot be opened or read.
 */
package com.zenrivio.android.configurations.core.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
    private static final String TAG = AssetReader.class.getName();

    public static String readAsset(Context context, String fileName){
        String json = null;
        InputStream is;
        try {
            is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        }
        return json;
    }
}
