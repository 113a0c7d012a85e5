/*
 * Builds a client id without contacting a server. A random UUID, with its hyphens removed, is
 * hashed with SHA-256 together with a key read from a key store, and a short suffix taken from
 * that hash is appended after a hyphen. The id is returned in a ClientEnrollment with a second
 * random UUID as nonce and a TTL of zero. A missing key store, an empty key or a too-short hash
 * gives null instead.
 */
package com.zenrivio.csp.internal.base.enrollment.offline;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.enrollment.ClientEnrollment;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.security.SecurityUtils;

import java.util.UUID;

/**
 * Generates client ids without contacting the server.
 */
public class OfflineClientIdGenerator {
    private static final String TAG = OfflineClientIdGenerator.class
            .getSimpleName();

    private Context context = null;

    public OfflineClientIdGenerator(Context context) {
        this.context = context;
    }

    /**
     * Generates an offline client id from a random GUID and the shared key of
     * the primary key store, together with a random nonce.
     *
     * @return the generated enrollment, or null on failure
     */
    public ClientEnrollment generateOfflineClientId() {
        ClientEnrollment retVal = null;

        // Uses the same store identifier that EnrollmentDataUploadTask.getFrequency uses.
        KeyStore tokenKeyStore = KeyStore
                .getInstance(context, "e4924ad0-c513-11e3-be43-ef8523d0c858");

        if (tokenKeyStore == null) {
            DebugLog.error(TAG, "CspTokenKeyStore object was null, so failed");
            return null;
        }

        String sharedKey = tokenKeyStore.getSecondaryKey();
        if (sharedKey == null || sharedKey.isEmpty()) {
            DebugLog.error(TAG, "sharedKey was empty, so failed");
            return null;
        }

        String guid = UUID.randomUUID().toString();
        if (guid == null || guid.isEmpty()) {
            DebugLog.error(TAG, "main guid generation empty.so failed");
            return null;
        }
        // A UUID string has 36 characters including four hyphens, so 32 remain here.
        guid = guid.replace("-", "");

        // The hash covers the hyphen-free UUID followed by the key, computed before the separator
        // hyphen is appended.
        String hashed = SecurityUtils.hashSha256(guid + sharedKey);
        guid = guid + "-";
        if (hashed == null || hashed.length() < 10 || guid.length() < 2) {
            return null;
        }

        // The resulting layout is the 32 UUID characters, a hyphen, the first 10 hash characters,
        // then the first 2 UUID characters, which is 45 characters in all. substring(0, 2) still
        // reads UUID characters because the hyphen sits at the end.
        hashed = hashed.substring(0, 10);
        hashed += guid.substring(0, 2);
        guid += hashed;

        String nonce = UUID.randomUUID().toString();

        DebugLog.debug(TAG, "Offline clientid has been generated :" + guid);

        retVal = new ClientEnrollment();
        retVal.setClientId(guid);
        retVal.setNonce(nonce);
        retVal.setTtl(0);
        return retVal;
    }
}
