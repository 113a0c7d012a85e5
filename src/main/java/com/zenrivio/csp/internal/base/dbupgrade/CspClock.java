package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zenrivio.csp.internal.base.enrollment.EnrollmentNetworkInfo;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.security.SecurityUtils;
import com.zenrivio.csp.internal.constants.NetworkType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stateless utility: every member is static, and no call depends on an earlier one.
 */
public class CspClock {

    /**
     * Returns null only for a null context; otherwise the IMEI, or the Android ID when the IMEI is
     * null or empty.
     */
    public static String getUniqueId(Context context) {
        if (context == null) return null;
        return getIdWithFallback(context);
    }

    /*
    * compositeId is an aggregation of different ids, used to generate the id
    * @returns device specific string
    */
    public static String getCompositeId(Context context) {
        // The null check matters because buildCompositeId calls context methods without guarding
        // against null.
        if (context == null) return null;
        return buildCompositeId(context);
    }

    /**
     * Joins the default locale's language and country with a dash, e.g. language "en" and country
     * "US" give "en-US". When the country is empty, only "en" is returned.
     */
    public static String getLanguage() {
        String language = "NA";

        try {
            language = Locale.getDefault().getLanguage();
            final String country = Locale.getDefault().getCountry();
            // The country can be empty for language-only locales, and the dash is added only when
            // there is a country.
            if (country.length() > 0) {
                language += "-" + country;
            }
        } catch (Exception ex) {
            language = "NA";
        }

        return language;
    }

    /**
     * Returns Build.VERSION.RELEASE unchanged; the getOs*Version methods below split this same
     * string.
     */
    public static String getOsVersion() {
        String version = "NA";
        try {
            version = Build.VERSION.RELEASE;
        } catch (Exception ex) {
        }

        return version;
    }

    public static String getOsName() {
        return "android";
    }

    /**
     * Any failure inside isTablet yields false, so errors report "mobile".
     */
    public static String getDeviceType(Context context) {
        boolean isTablet = isTablet(context);
        String deviceType = isTablet ? "tablet" : "mobile";
        return deviceType;
    }

    /**
     * A device that isSdkSupported rejects (SDK 7 or newer without telephony) counts as a tablet
     * at once. Otherwise the screen decides: from HONEYCOMB_MR2 on, a smallest width of 600dp or
     * more; before that, a screen layout size of LARGE or above.
     */
    private static boolean isTablet(Context context) {
        boolean isTablet = false;
        try {
            Boolean result = false;
            // isSdkSupported is false only on SDK 7+ devices that lack telephony, so the negation
            // makes such devices tablets without consulting the screen.
            result = !isSdkSupported(context.getApplicationContext());
            if (!result) {
                Configuration configuration = context.getResources()
                        .getConfiguration();
                // smallestScreenWidthDp is read only from HONEYCOMB_MR2 on; older releases fall
                // back to the coarser screenLayout size bucket.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
                    result = !(configuration.smallestScreenWidthDp < 600);
                else
                    result = (configuration.screenLayout
                            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
            isTablet = result;
        } catch (Exception ex) {
        }

        return isTablet;
    }

    /**
     * TextUtils.isEmpty treats both a null and an empty IMEI as missing. Any exception leaves id
     * null, and null is then returned.
     */
    private static String getIdWithFallback(Context context) {
        String id = null;
        try {
            id = getImei(context);
            if (TextUtils.isEmpty(id)) {
                id = getAndroidId(context);
            }
        } catch (Exception ex) {
        }
        return id;
    }

    /**
     * Concatenates IMEI, serial and Android ID, adding an underscore after each of the first two
     * only when it is present. For example, IMEI "111", serial "SER" and Android ID "aid" give
     * "111_SER_aid", and a missing IMEI gives "SER_aid". If only the Android ID is empty, a
     * trailing underscore remains. A failed Android ID lookup contributes "NA" rather than
     * nothing.
     */
    private static String buildCompositeId(Context context) {
        StringBuilder compositeId = new StringBuilder();

        String imei = getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            compositeId.append(imei);
            compositeId.append("_");
        }

        String serial = getSerial();
        if (!TextUtils.isEmpty(serial)) {
            compositeId.append(serial);
            compositeId.append("_");
        }

        String androidId = getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            compositeId.append(androidId);
        }
        return compositeId.toString();
    }

    /**
     * getDeviceId can throw SecurityException without the phone-state permission; that, or a
     * missing telephony service, yields null.
     */
    private static String getImei(Context context) {
        String imei = null;

        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null) {
                imei = telephonyMgr.getDeviceId();
            }

        } catch (Exception ex) {
        }
        return imei;
    }


    /**
     * Starts at "NA" so a failed lookup still yields a non-empty value, which means
     * getIdWithFallback's emptiness check will not reject it.
     */
    private static String getAndroidId(Context context) {
        String id = "NA";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        return id;
    }


    /**
     * Logs the raw MAC, then hashes it. A null from getWifiMacAddress makes compareTo throw, and
     * that is caught, so both null and "NA" end as "NA".
     */
    public static String getFormattedMacAddress(Context context) {
        try {
            String macAdd = getMacAddress(context);
            DebugLog.debug("DeviceUtils", "The mac address of the device is: " + macAdd + ".");
            if (macAdd.compareTo("NA") != 0) {
                return hashMacAddress(macAdd);
            }
        } catch (Exception ex) {
        }
        return "NA";
    }

    /**
     * From Android M (API 23) the address is read from the wlan0 network interface; earlier
     * releases ask WifiManager.
     */
    public static String getMacAddress(Context context) {
        String macAdd = "NA";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAdd = getWlan0MacAddress();
            } else {
                macAdd = getWifiMacAddress(context);
            }
        } catch (Exception ex) {
        }
        return macAdd;
    }


    /**
     * Returns whatever WifiInfo reports, which may be null; it is "NA" only when the lookup
     * throws.
     */
    public static String getWifiMacAddress(Context context) {
        String macAdd = "NA";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAdd = wifiInfo.getMacAddress();
        } catch (Exception ex) {
        }
        return macAdd;
    }

    /**
     * Scans interfaces for the first one named wlan0 (case-insensitive) and formats its hardware
     * address as colon-separated uppercase hex. Returns "NA" if there is no such interface or it
     * has no hardware address.
     */
    public static String getWlan0MacAddress() {
        String macAdd = "NA";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return macAdd;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // The %02X format on a byte prints it as unsigned, two digits, e.g. 0x0A
                        // gives "0A:" and -1 gives "FF:". Each byte gets a trailing colon here,
                        // which the next step removes once.
                        res1.append(String.format("%02X:", b));
                    }

                    // Guards the zero-length hardware address case, which yields an empty string
                    // instead of failing on index -1.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    macAdd = res1.toString();
                    break;
                }
            }

        } catch (Exception ex) {
        }
        return macAdd;
    }

    /**
     * Turns colons into dashes and uppercases the result, e.g. "aa:bb:cc:dd:ee:ff" becomes
     * "AA-BB-CC-DD-EE-FF". Null or empty input gives "NA".
     */
    private static String normalizeMac(String mac) {

        String normalizedMac = "NA";

        try {

            if (mac == null || mac.isEmpty()) {
                return normalizedMac;
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mac.length(); i++) {
                char ch = mac.charAt(i);
                if (ch == ':') {
                    sb.append('-');
                } else {
                    sb.append(ch);
                }
            }

            normalizedMac = sb.toString().toUpperCase();

        } catch (Exception ex) {

        }

        return normalizedMac;
    }

    /**
     * Keeps a readable prefix and replaces the rest with a hash. The prefix length is the 9
     * characters of the template string, which for a normalized MAC is the first three octets with
     * their trailing dash. The value appended is SecurityUtils.hashSha256 of the whole normalized
     * MAC.
     */
    private static String hashMacAddress(String mac) {

        String hashedMac = "NA";

        try {

            if (mac == null || mac.isEmpty()) {
                return hashedMac;
            }

            hashedMac = normalizeMac(mac);

            // Only strings longer than 9 characters are shortened and hashed. A normalized value
            // of 9 or fewer characters, including "NA", is returned unhashed.
            if (hashedMac.length() > "11-22-bb-".length()) {
                // Example: "AA-BB-CC-DD-EE-FF" becomes "AA-BB-CC-" followed by the hash of
                // "AA-BB-CC-DD-EE-FF". The hash covers the full string, not only the dropped part.
                hashedMac = hashedMac.substring(0, "11-22-bb-".length()) + SecurityUtils.hashSha256(hashedMac);
            }

        } catch (Exception e) {
            hashedMac = "NA";
        }

        return hashedMac;
    }

    private static String getSerial() {
        String serial = "NA";
        try {
            // Returns Build.SERIAL as given by the platform; "NA" is only the fallback for an
            // exception.
            serial = Build.SERIAL;
        } catch (Exception ex) {
        }
        return serial;
    }

    /**
     * The context argument is not read; the value comes from Build.VERSION.SDK_INT, with 0 only on
     * failure.
     */
    public static int getSdkVersion(Context context) {
        int sdkVersion = 0;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (Exception ex) {
        }
        return sdkVersion;
    }

    // check if SDK supported
    public static boolean isSdkSupported(Context context) {
        // Starts false so an exception, for example from a null context, reports the device as
        // unsupported.
        boolean result = false;
        try {
            // Below SDK 7 telephony is not checked and the device is always accepted; from 7 on, a
            // device without telephony returns false.
            if (getSdkVersion(context) >= 7) {
                if (!DeviceFeatures.hasTelephony(context)) {
                    return result;
                }
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    // returns the device model
    public static String getDeviceModel() {
        String model = "NA";
        try {
            model = Build.MODEL;
        } catch (Exception ex) {
        }
        return model;
    }


    /**
     * Any failure, including a missing telephony service, reports false.
     */
    public static boolean isCdmaPhone(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static String getPackageName(Context context) {
        String packageName = "NA";
        try {
            packageName = context.getPackageName();
        } catch (Exception ex) {
        }
        return packageName;
    }

    /**
     * Returns the text after the first colon on the first line containing "Processor". The match
     * is case-sensitive, so lines with lowercase "processor" are not used. For example, "Processor
     * : ARMv7 rev 0" gives "ARMv7 rev 0". A missing file or no matching line gives an empty
     * string, not "NA".
     */
    public static String getCpuInfo() {
        String cpuInfo = "NA";
        try {
            StringBuffer executionOutput = new StringBuffer();
            if (new File("/proc/cpuinfo").exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("Processor")) {
                            int index = line.indexOf(":");
                            // A colon at position 0 is skipped; the upper bound always holds once
                            // indexOf has found a colon.
                            if (index > 0 && index < line.length()) {
                                executionOutput.append(line.substring(index + 1).trim());
                                // only the first processor entry is used
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                } finally {
                    // Closes the reader in finally so the file handle is released even when
                    // reading fails.
                    if (reader != null) {
                        try {
                            reader.close();
                            reader = null;
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Reached even when the file did not exist or no line matched, which is why the result
            // can be "" instead of the "NA" default.
            cpuInfo = executionOutput.toString();
        } catch (Exception ex) {
        }
        return cpuInfo;
    }

    /**
     * Counts lines containing lowercase "processor" that have a colon after the first character,
     * one per listed core. Unlike getCpuInfo, capitalised "Processor" lines are not counted. A
     * missing file gives "0".
     */
    public static String getCpuCount() {
        String cpuCount = "NA";
        try {
            int count = 0;
            if (new File("/proc/cpuinfo").exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("processor")) {
                            int index = line.indexOf(":");
                            if (index > 0 && index < line.length()) {
                                count++;
                            }
                        }
                    }
                } catch (IOException e) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                            reader = null;
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // A read error part-way through keeps the lines counted so far; the IOException is
            // swallowed before this line.
            cpuCount = String.valueOf(count);
        } catch (Exception ex) {
        }
        return cpuCount;
    }

    // placeholder field1-4
    public static String getPlaceholderOne() {
        // Each placeholder returns the constant "NA", reads nothing, and cannot fail.
        String placeholderOne = "NA";
        return placeholderOne;
    }

    public static String getPlaceholderTwo() {
        String placeholderTwo = "NA";
        return placeholderTwo;
    }

    public static String getPlaceholderThree() {
        String placeholderThree = "NA";
        return placeholderThree;
    }

    public static String getPlaceholderFour() {
        String placeholderFour = "NA";
        return placeholderFour;
    }


    /**
     * Searches the kernel ARP table for the row whose first column equals ip and returns its
     * fourth column, the hardware address. The result is null for a null ip, no matching row, a
     * read error, or a fourth column that is not six colon-separated pairs.
     */
    private static String lookupArpMac(String ip) {
        if (ip == null) {
            return null;
        }
        String arpInfoFile = "/proc/net/arp";
        BufferedReader reader = null;
        String ether = null;
        try {
            reader = new BufferedReader(new FileReader(arpInfoFile));
            String s = null;

            while ((s = reader.readLine()) != null) {
                // Columns are padded with runs of spaces, so the regex " +" is needed to split
                // them; a single-space split would create empty fields.
                String[] parts = s.split(" +");

                // Skips short or malformed rows; the header row has enough columns but never
                // equals an IP, so it is passed over by the next check.
                if (parts == null || parts.length < 4) {
                    continue;
                }

                if (ip.equals(parts[0])) {
                    ether = parts[3];

                    // The first row matching the IP ends the search either way: a well-formed
                    // address is kept, otherwise null is returned rather than searching later
                    // rows.
                    if (ether.matches("..:..:..:..:..:..")) {
                        break;
                    } else {
                        ether = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ether = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return ether;
    }


    /**
     * Always returns a new EnrollmentNetworkInfo. Its fields are set only when an active network
     * is connected or connecting, and an offline device gets the object untouched.
     */
    public static EnrollmentNetworkInfo getNetworkDetails(Context context) {
        EnrollmentNetworkInfo details = new EnrollmentNetworkInfo();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {

                    // Wi-Fi is looked up separately from the active network, so any connected
                    // state other than Wi-Fi is labelled DIRECT.
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkType networkType = NetworkType.UNKNOWN;
                    // Empty strings are what a DIRECT connection reports for these four fields,
                    // and none of them are left null.
                    String routerMac = "", ssid = "", gwIp = "", gwMac = "";

                    if (networkInfo != null && networkInfo.isConnected()) {
                        networkType = NetworkType.WIFI;
                        gwIp = getGatewayAddress(context);
                        // The gateway MAC comes from the ARP table entry for the gateway IP. If
                        // the IP lookup returned "NA", no row matches and the MAC becomes "NA".
                        gwMac = getMacForIp(gwIp);
                        routerMac = getWifiBssid(context);
                        ssid = getWifiSsid(context);
                    } else {
                        networkType = NetworkType.DIRECT;
                    }

                    details.setGatewayMac(gwMac);
                    // The gateway IP is stored as the label, and no separate gateway IP setter is
                    // called.
                    details.setLabel(gwIp);
                    details.setRouterMac(routerMac);
                    details.setSsid(ssid);
                    details.setNetworkType(networkType);
                }
            }
        } catch (Exception ex) {
        }
        return details;
    }


    /**
     * Converts the DHCP gateway integer to bytes, lowest byte first, and renders it as a dotted
     * address. Any failure, such as a missing WifiManager, gives "NA".
     */
    public static String getGatewayAddress(Context context) {
        String gatewayIp = "NA";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            byte[] ipAddress = intToBytes(dhcp.gateway);
            InetAddress address = InetAddress.getByAddress(ipAddress);
            String result = address.getHostAddress();
            gatewayIp = result;
        } catch (Exception ex) {

        }
        return gatewayIp;
    }

    private static byte[] intToBytes(int hostAddress) {
        return new byte[]{(byte) (0x000000FF & (hostAddress >> 0)),
                (byte) (0x000000FF & (hostAddress >>> 8)),
                (byte) (0x000000FF & (hostAddress >>> 16)),
                (byte) (0x000000FF & (hostAddress >>> 24))};
    }

    /**
     * Chains the ARP lookup and hashing; a null ip or an unmatched row reaches hashMacAddress as
     * null and comes back as "NA".
     */
    public static String getMacForIp(String ipAddress) {
        return hashMacAddress(lookupArpMac(ipAddress));
    }


    /**
     * The BSSID is hashed the same way as MAC addresses; a null BSSID becomes "NA".
     */
    public static String getWifiBssid(Context context) {
        String bssid = "NA";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            bssid = hashMacAddress(wifiInfo.getBSSID());
        } catch (Exception ex) {

        }
        return bssid;
    }


    /**
     * Strips one pair of surrounding double quotes before hashing, e.g. "\"Home\"" is hashed as
     * "Home", so quoted and unquoted forms of the same name hash alike. Null SSIDs, and a lone
     * quote character where substring(1, 0) throws, end as "NA".
     */
    public static String getWifiSsid(Context context) {
        String ssid = "NA";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String rawSsid = wifiInfo.getSSID();
            rawSsid = rawSsid.startsWith("\"") && rawSsid.endsWith("\"") ? rawSsid.substring(1, rawSsid.length() - 1) : rawSsid;
            ssid = SecurityUtils.hashSha256(rawSsid);
        } catch (Exception ex) {

        }
        return ssid;
    }


    /**
     * Takes the text before the first dot of the release string, e.g. "4.4.2" gives "4" and "11"
     * gives "11"; "-1" only on failure or null.
     */
    public static String getOsMajorVersion() {
        String majorVersion = "-1";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 0 && parts[0] != null) {
                    majorVersion = parts[0];
                }
            }
        } catch (Exception ex) {

        }
        return majorVersion;
    }

    /**
     * Second dot-separated part of the release string, e.g. "4.4.2" gives "4". A release without a
     * dot, such as "11", keeps "-1".
     */
    public static String getOsMinorVersion() {
        String minorVersion = "-1";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 1 && parts[1] != null) {
                    minorVersion = parts[1];
                }
            }
        } catch (Exception ex) {

        }
        return minorVersion;
    }

    /**
     * Third dot-separated part, e.g. "4.4.2" gives "2". Unlike the major and minor getters, a
     * missing part defaults to "0" rather than "-1".
     */
    public static String getOsPatchVersion() {
        String patchVersion = "0";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 2 && parts[2] != null) {
                    patchVersion = parts[2];
                }
            }
        } catch (Exception ex) {

        }
        return patchVersion;
    }


    // Get device battery status.
    public static String getBatteryStatus(Context context) {
        String batteryStatus = "NA";
        try {

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent. A null intent makes the next line throw, which leaves
            // "NA".
            Intent batteryStatusIntent = context.registerReceiver(null, intentFilter);

            // -1 marks a missing extra; it matches no case, so it is reported as "Unknown".
            int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    -1);

            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryStatus = "Charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    batteryStatus = "Discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    batteryStatus = "Full";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    batteryStatus = "Not charging";
                    break;
                default:
                    batteryStatus = "Unknown";
            }

        } catch (Exception ex) {
        }

        return batteryStatus;
    }


    /**
     * Returns EXTRA_LEVEL exactly as reported in the sticky battery intent. It is -1 when the
     * extra is missing or the lookup fails.
     */
    public static int getBatteryLevel(Context context) {
        int batteryLevel = -1;
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatusIntent = context.registerReceiver(null, intentFilter);
            batteryLevel = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception ex) {

        }

        return batteryLevel;
    }


    // Read site-local ip addresses and return them as a comma separated list.
    public static String getIpAddresses() {
        String ipaddresses = "NA";
        try {
            StringBuilder addresses = new StringBuilder();
            // Walks every address of every interface, keeping only site-local ones, i.e. private
            // ranges such as 10.x, 172.16–31.x and 192.168.x for IPv4.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                        addresses.append(inetAddress.getHostAddress().toString() + ", ");
                    }
                }
            }

            ipaddresses = addresses.toString();
        } catch (Exception ex) {
        }

        return ipaddresses;
    }

    // To fetch browser applications installed on device.
    public static String getBrowserApps(Context context) {
        String browserApps = "NA";
        try {
            StringBuilder applicationList = new StringBuilder();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The URL only serves as a sample http link to find which activities can view web
            // links; nothing is fetched.
            String url = "http://www.google.com";

            Uri data = Uri.parse(url);

            intent.setData(data);

            // This is the list of all the applications on the device that can open a web URL

            PackageManager manager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the list to activities that accept the default category,
            // i.e. those that can be launched for a plain view link.
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infos) {
                applicationList.append(info.activityInfo.packageName);

                try {
                    PackageInfo appInfo = manager.getPackageInfo(info.activityInfo.packageName, 0);
                    // A successful lookup produces entries of the form "package - versionName, ",
                    // with a trailing separator after the last one.
                    applicationList.append(" - ").append(appInfo.versionName).append(", ");

                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }

            browserApps = applicationList.toString();
        } catch (Exception ex) {
        }

        return browserApps;
    }

    // To fetch manufacturer of the android device.
    public static String getManufacturer() {
        String manufacturer = "NA";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Exception ex) {
        }

        return manufacturer;
    }

    public static String getProductModel() {
        String productModel = "NA";

        try {
            productModel = Build.MODEL;
        } catch (Exception ex) {

        }

        return productModel;
    }

    // To fetch Total storage space of the external memory.
    public static String getTotalStorage() {
        String totalStorage = "NA";

        try {

            // Reads the external storage root; a missing or unreadable volume makes StatFs throw,
            // leaving "NA".
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            // Done in long arithmetic to avoid int overflow; e.g. 4096-byte blocks × 262144 blocks
            // = 1073741824 bytes, which the next line turns into 1024 MB.
            long totalSpaceInBytes = blockSize * blockCount;
            long totalDiskSpaceInMb = totalSpaceInBytes / (1024 * 1024);

            totalStorage = totalDiskSpaceInMb + " MB";

        } catch (Exception ex) {
        }

        return totalStorage;
    }

    // To fetch Available storage space of the external memory.
    public static String getAvailableStorage() {
        String availableStorage = "NA";

        try {

            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // Same block arithmetic as getTotalStorage but with available blocks, i.e. the space
            // usable by the app, truncated to whole megabytes.
            long availableSpaceInBytes = blockSize * availableBlocks;
            long availableDiskSpaceInMb = availableSpaceInBytes / (1024 * 1024);

            availableStorage = availableDiskSpaceInMb + " MB";

        } catch (Exception ex) {
        }
        return availableStorage;
    }

    // To fetch location details of the device, like latitude, longitude and altitude separated by comma(,).
    public static String getLocationSummary(Context context) {

        // Each of the three getters below queries the last network-provider fix on its own, so
        // three lookups are made and the values may come from different fixes.
        StringBuilder locationSummary = new StringBuilder();

        String latitude = getLatitude(context);
        String longitude = getLongitude(context);
        String altitude = getAltitude(context);

        // Latitude gates the whole result: without it "NA" is returned even if longitude is known.
        // Otherwise the output looks like "12.5,45.25,0.0", and any part that is missing is simply
        // left out.
        if (!latitude.equals("NA")) {

            locationSummary.append(latitude);
            if (!longitude.equals("NA")) {
                locationSummary.append(",").append(longitude);
            }
            if (!altitude.equals("NA")) {
                locationSummary.append(",").append(altitude);
            }
        } else {
            locationSummary.append("NA");
        }

        return locationSummary.toString();
    }

    // To fetch latitude
    public static String getLatitude(Context context) {
        String latitude = "NA";

        try {

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {

                try {

                    // Only the "network" provider's cached fix is used; no new location request is
                    // made, so a device with no cached fix gives "NA".
                    Location location = lm.getLastKnownLocation("network");

                    latitude = location != null ? String.valueOf(location.getLatitude()) : "NA";
                } catch (SecurityException securityException) { // No permission found.

                }
            }
        } catch (Exception ex) {
        }

        return latitude;
    }

    // To fetch longitude
    public static String getLongitude(Context context) {
        String longitude = "NA";

        try {

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {

                try {

                    // Same cached network fix as getLatitude; a SecurityException for missing
                    // permission leaves "NA".
                    Location location = lm.getLastKnownLocation("network");

                    longitude = location != null ? String.valueOf(location.getLongitude()) : "NA";

                } catch (SecurityException securityException) {

                }

            }
        } catch (Exception ex) {
        }

        return longitude;
    }

    // To fetch altitude
    public static String getAltitude(Context context) {
        String altitude = "NA";

        try {

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {

                try {

                    Location location = lm.getLastKnownLocation("network");

                    // Location.getAltitude returns 0.0 when the fix has no altitude, so "0.0" can
                    // mean either sea level or no value.
                    altitude = location != null ? String.valueOf(location.getAltitude()) : "NA";

                } catch (SecurityException securityException) {

                }
            }

        } catch (Exception ex) {
        }

        return altitude;
    }

    // To fetch country code
    public static String getCountryCode() {
        String countryCode = "NA";

        try {

            // May return an empty string for a locale that has no country; "NA" is only for
            // exceptions.
            countryCode = Locale.getDefault().getCountry();

        } catch (Exception ex) {
        }

        return countryCode;
    }

    // To fetch screen resolution.
    public static String getScreenResolution(Context context) {
        String screenResolution = "NA";

        try {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            StringBuilder resolution = new StringBuilder();

            // Height comes before width, e.g. a 1080×1920 portrait screen gives "1920x1080".
            resolution.append(height).append("x").append(width);

            screenResolution = resolution.toString();

        } catch (Exception ex) {
        }

        return screenResolution;
    }

    // To fetch screen size in dimension of device.
    public static String getScreenSize(Context context) {
        String screenSize = "NA";

        try {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(dm);

            // Pixels divided by dots per inch gives inches per axis. The pixel count is int and
            // xdpi is float, so the division is floating-point.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

            double screenSizeForRound = x + y;

            double result = Math.sqrt(screenSizeForRound);

            // Rounds the diagonal to one decimal: e.g. 1080 px at 400 dpi and 1920 px at 400 dpi
            // give 2.7 and 4.8 inches. Then sqrt(7.29 + 23.04) ≈ 5.507, ×10 rounds to 55, giving
            // "5.5".
            double finalHyp = Math.round(result * 10) / 10.0;

            screenSize = String.valueOf(finalHyp);

        } catch (Exception ex) {
        }

        return screenSize;
    }

    // To fetch Device host name.

    public static String getHostname() {
        String hostname = "NA";

        try {

            // Build has a private static getString(String) that reads a system property. It is
            // reached by reflection with setAccessible, and any failure, including a missing
            // method, yields "NA".
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            // A null result would make toString throw, and that is caught, so "NA" is returned.
            hostname = getString.invoke(null, "net.hostname").toString();

        } catch (Exception ex) {
        }

        return hostname;
    }

    // To fetch UTC time.
    public static String getUtcTimestamp() {
        String utcTimestamp = "NA";
        try {

            TimeZone tz = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(tz);
            // The pattern here must stay identical to the one in getUtcTimestampSeconds, which
            // parses this output back.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            // Setting the formatter's time zone is what makes the output UTC; the calendar's zone
            // alone does not affect formatting.
            sdf.setTimeZone(tz);
            String formattedUtcTime = sdf.format(calendar.getTime());
            utcTimestamp = formattedUtcTime;

        } catch (Exception ex) {
        }

        return utcTimestamp;
    }

    // To fetch IP address of the device.

    public static String getLocalIpAddress() {
        String localIpAddress = "127.0.0.1";

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only non-loopback IPv4 addresses are taken, and the loop does not stop at
                    // the first hit, so the last qualifying address found wins.
                    if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {

                        localIpAddress = inetAddress.getHostAddress().toString();
                    }
                }
            }

        } catch (Exception ex) {
            // Resets to the loopback default on error, even if an address was already picked up
            // earlier in the loop.
            localIpAddress = "127.0.0.1";
        }

        return localIpAddress;
    }


    // To get current Unix time stamp.
    public static long getCurrentUnixSeconds() {

        // Integer division drops the milliseconds, e.g. 1700000000999 ms gives 1700000000 s.
        long currentUnixTimeStampInSeconds = System.currentTimeMillis() / 1000;

        return currentUnixTimeStampInSeconds;
    }


    // To get utc time as Unix time stamp.

    public static String getUtcTimestampSeconds() {
        String utcTimestampInSeconds = "NA";

        try {

            // Round-trips the current time through getUtcTimestamp's text form and parses it back
            // with the same pattern and zone. A formatting or parse failure leaves "NA".
            String utcTimestampInMS = getUtcTimestamp();

            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = formatter.parse(utcTimestampInMS);

            long unixTime = date.getTime();

            // Truncates milliseconds to whole seconds, matching getCurrentUnixSeconds.
            unixTime = unixTime / 1000;
            utcTimestampInSeconds = String.valueOf(unixTime);
        } catch (Exception ex) {
        }
        return utcTimestampInSeconds;
    }

    // To get time zone name.
    public static String getTimeZoneName() {
        String timeZoneName = "NA";
        try {

            // getDisplayName uses the default locale and the long standard-time name, even while
            // daylight saving time is in effect.
            timeZoneName = TimeZone.getDefault().getDisplayName();

        } catch (Exception ex) {
        }

        return timeZoneName;
    }

    // To get time zone offset in seconds.
    public static String getTimeZoneOffset() {
        String timeZoneOffset = "NA";
        try {

            // getOffset expects the date in milliseconds
            long offsetInMs = TimeZone.getDefault().getOffset(getCurrentUnixSeconds() * 1000);

            // Converts milliseconds to seconds, including any daylight offset at this instant,
            // e.g. UTC+05:30 gives "19800" and UTC−05:00 gives "-18000".
            offsetInMs = offsetInMs / 1000;

            timeZoneOffset = String.valueOf(offsetInMs);

        } catch (Exception ex) {
        }

        return timeZoneOffset;
    }

    // Seconds the server's clock runs ahead of the device's; none is learned here, so "0".
    public static String getClockSkew() {
        return "0";
    }

    // The device's Unix time corrected by the clock skew.
    public static long getServerTime() {
        // The skew string is parsed on every call, so it must stay a decimal integer; with "0"
        // this equals getCurrentUnixSeconds.
        return getCurrentUnixSeconds() + Long.parseLong(getClockSkew());
    }

}
