/*
 * Returns the part of a URL after the host, with leading slashes and all whitespace removed. A
 * null argument throws IllegalArgumentException, and a URL that URLUtil rejects throws
 * MalformedURLException.
 */
package com.zenrivio.utils;

import android.webkit.URLUtil;

import java.net.MalformedURLException;

/**
 * <p>
 * The Class used to extract path from complete URL.
 */
public class UrlPathExtractor {

    public static String extractPath(final String url) throws MalformedURLException {
        if (url == null) {
            throw new IllegalArgumentException("Argument passed is null");
        }
        if (!URLUtil.isValidUrl(url)) {
            throw new MalformedURLException("Invalid url passed");
        }
        String tempUrl = new String(url);

        int schemeTagLocation = tempUrl.indexOf("://");
        if (schemeTagLocation != -1) {
            tempUrl = tempUrl.substring(schemeTagLocation + 3);
        }

        int firstForwardSlash = tempUrl.indexOf('/');
        String retObject = "";
        if (firstForwardSlash != -1) {
            retObject = tempUrl.substring(firstForwardSlash);
            retObject = retObject.replaceAll("^[/]+", "");
        }

        return retObject.replaceAll("\\s", "");
    }
}
