/*
 * Builds URLs for the HTTP layer: one helper trims and slash-terminates a base URL, the other
 * fills a format string with carrier-derived domain parts.
 */
package com.zenrivio.csp.internal.base.http;

import android.content.Context;

import com.zenrivio.csp.internal.base.location.CspLocationUtil;

public class UrlUtils {

    private static final String logTag = UrlUtils.class.getSimpleName();

    public static String normalizeUrl(String urlValue) {
        String normalizedUrl = urlValue;
        if (urlValue == null) {
            normalizedUrl = "";
        } else if (urlValue.compareToIgnoreCase("null") == 0 || urlValue.isEmpty()) {
            normalizedUrl = urlValue;
        } else {
            StringBuffer urlStringBuffer = new StringBuffer();
            int substringIndex = urlValue.indexOf("(");
            if (substringIndex != -1) {
                String temp = urlValue.substring(0, substringIndex);
                urlStringBuffer.append(temp);
            } else {
                urlStringBuffer.append(urlValue);
            }
            normalizedUrl = urlStringBuffer.toString();
            if (normalizedUrl.charAt(normalizedUrl.length() - 1) != '/') {
                normalizedUrl += "/";
            }
        }
        return normalizedUrl;
    }

    /**
     * Fills two %s slots in urlFormat with a dotted carrier name and a domain suffix. "acme.net"
     * gives ".acme." and "net", and "acme" gives ".acme." and "com". Only the first two
     * dot-separated parts are used.
     */
    public static String buildDomainUrl(Context context, String urlFormat) {
        CspLocationUtil cspLocationUtil = new CspLocationUtil(context);
        String carrier = cspLocationUtil.getCarrier();
        String topPrivateDomain = null;
        // A carrier of exactly "." is passed to the format as "." with the suffix "com".
        if (carrier.compareTo(".") != 0) {
            String[] carrierDetails = carrier.split("\\.");
            if (carrierDetails.length > 1) {
                carrier = "." + carrierDetails[0] + ".";
                topPrivateDomain = carrierDetails[1];
            } else {
                carrier = "." + carrier + ".";
                topPrivateDomain = "com";
            }
        }
        if (topPrivateDomain == null || topPrivateDomain.isEmpty()) {
            topPrivateDomain = "com";
        }
        return String.format(urlFormat, carrier, topPrivateDomain);
    }
}
