/*
 * Describes the device and app snapshot that ChallengeBuilder hashes and encrypts. When
 * constructed, ChallengeContext reads device ids, OS and app details and a UTC timestamp from the
 * Context. Its getters turn null into an empty string, and toString concatenates seven fields in a
 * fixed order that the challenge digest depends on.
 */
package com.zenrivio.mobile.web.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.ixsarix.utils.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthorizationModels {

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in UTC with Locale.US so digits stay ASCII
     * whatever the device locale; for example, 2:05:09 pm UTC is written 14:05:09.
     */
    private static String formatUtcNow() {
        Date date = new Date();
        if (DebugLog.isLoggable("AuthorizationModels", Log.DEBUG)) {
            DebugLog.debug("date", date.toString());
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (DebugLog.isLoggable("AuthorizationModels", Log.DEBUG)) {
            DebugLog.debug("date", "utc time" + dateFormat.format(date));
        }
        return dateFormat.format(date);
    }

    /**
     * The public fields are what Gson serializes into the encrypted challenge.
     */
    public static class ChallengeContext {
        private static final String TAG = ChallengeContext.class.getName();
        public String idH = null;
        public String idS = null;
        public String idoN = null;
        public String idoV = null;
        public String idaN = null;
        public String idaV = null;
        public String idT = null;
        public String idur = null;

        /**
         * If the package lookup fails, idaN may already be set while idaV stays null. idur starts
         * empty and later receives the digest through setIdsi.
         */
        public ChallengeContext(Context ctx) {
            this.idH = PhoneUtils.getDeviceId(ctx);
            this.idS = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            this.idoN = System.getProperty("os.name");
            this.idoV = String.valueOf(Build.VERSION.SDK_INT);
            try {
                this.idaN = (String) ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                this.idaV = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.error(TAG, "NameNotFoundException " + e);
            }
            this.idT = formatUtcNow();
            this.idur = "";
        }

        /**
         * The getters only shield toString from null; Gson reads the fields directly.
         */
        public String getIdH() {
            return idH == null ? "" : idH;
        }

        public String getIdS() {
            return idS == null ? "" : idS;
        }

        public String getIdoN() {
            return idoN == null ? "" : idoN;
        }

        public String getIdoV() {
            return idoV == null ? "" : idoV;
        }

        public String getIdaN() {
            return idaN == null ? "" : idaN;
        }

        public String getIdaV() {
            return idaV == null ? "" : idaV;
        }

        public String getIdT() {
            return idT == null ? "" : idT;
        }

        public String getIdur() {
            return idur == null ? "" : idur;
        }

        public void setIdH(String idH) {
            this.idH = idH;
        }

        public void setIdS(String idS) {
            this.idS = idS;
        }

        public void setIdoN(String idoN) {
            this.idoN = idoN;
        }

        public void setIdoV(String idoV) {
            this.idoV = idoV;
        }

        public void setIdaN(String idaN) {
            this.idaN = idaN;
        }

        public void setIdaV(String idaV) {
            this.idaV = idaV;
        }

        public void setIdT(String idT) {
            this.idT = idT;
        }

        /**
         * Despite its name, this writes idur, which is where ChallengeBuilder stores its digest.
         */
        public void setIdsi(String idur) {
            this.idur = idur;
        }

        @Override
        public String toString() {
            // The order is idaV, idoN, idS, idoV, idaN, idT, idH, with nulls as empty strings, and
            // idur is left out. Changing this order changes every digest computed from it.
            return getIdaV() + getIdoN() + getIdS() + getIdoV() + getIdaN() + getIdT() + getIdH();
        }
    }
}
