package com.zenrivio.csp.internal.base.security;

import android.util.Base64;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.constants.SecurityToken;

import java.util.ArrayList;

/**
 * Builds CSP authentication tokens.
 */
public class TokenBuilder {
    String appKey;
    String secret;
    String clientId;
    String version;
    String storeId;
    int nonceLength;
    int iterations;
    public static final String TAG = TokenBuilder.class.getSimpleName();

    /**
     * Create a token builder with CSP credentials and key derivation params.
     *
     * @param appKey CSP application key.
     * @param secret CSP application secret.
     * @param clientId CSP client id.
     * @param version Value sent as the sv token.
     * @param serviceName Value sent as the st token.
     * @param iterations PBKDF2 iteration count.
     * @param nonceLength Nonce length in characters.
     */
    public TokenBuilder(String appKey, String secret, String clientId, String version ,String serviceName , int iterations , int nonceLength) {
        this.appKey = appKey;
        this.secret = secret;
        this.clientId = clientId;
        this.version = version;
        this.storeId = serviceName;
        this.iterations = iterations;
        this.nonceLength = nonceLength;
    }

    /**
     * Build security tokens for CSP auth.
     *
     * @param httpMethod HTTP method used for the request (e.g., POST, GET).
     * @param userId User id value to hash before token creation (empty if not available).
     * @param requestDate Request date string.
     * @param machineName Machine/device name to include in auth payload.
     * @param deviceIp Device IP address to include in auth payload.
     * @param forceRegister If true, force key re-derivation.
     * @return Array of security tokens or null on failure.
     */
    public SecurityToken[] buildTokens(String httpMethod, String userId, String requestDate, String machineName, String deviceIp , boolean forceRegister) {
        try {
            String uHash = "";
            if (userId != null && !userId.equals("")) uHash = SecurityUtils.hashSha256(userId);

            requestDate = SecurityUtils.reformatDate(requestDate, "yyyySSS$MM#,dd.HHmm-ss");
            String msgUniqueId = SecurityUtils.randomUuid(false, 0);

            String str = machineName + requestDate + deviceIp + appKey + secret + httpMethod
                    + msgUniqueId + clientId + uHash;
            String signatureHash = SecurityUtils.hashSha256(str);
            byte[] signatureHashBytes = signatureHash.getBytes("UTF-8");
            signatureHash = new String(Base64.encodeToString(signatureHashBytes, Base64.NO_WRAP));
            String token = "{" +
                    "\"MachineName\":" + "\"" + machineName + "\"," +
                    "\"RequestDate\":" + "\"" + requestDate + "\"," +
                    "\"IPAddress\":" + "\"" + deviceIp + "\"," +
                    "\"MsgUniqueId\":" + "\"" + msgUniqueId + "\"," +
                    "\"HttpMethod\":" + "\"" + httpMethod + "\"," +
                    "\"ClientId\":" + "\"" + clientId + "\"," +
                    "\"SignatureHash\":" + "\"" + signatureHash + "\"}";

            byte[] salt = appKey.substring(0, 12).getBytes("UTF-8");
            String encryptedToken = SecurityUtils.encrypt(token, SecurityUtils.deriveAesKey(salt, appKey, iterations , forceRegister),
                    SecurityUtils.deriveKeyBytes(salt, secret, iterations , forceRegister));

            encryptedToken += SecurityUtils.randomUuid(true,nonceLength);
            byte[] encryptedTokenBytes = encryptedToken.getBytes("UTF8");
            String auth = new String(Base64.encodeToString(encryptedTokenBytes, Base64.NO_WRAP));
            if (auth.length() > 0) {
                ArrayList<SecurityToken> tokens = new ArrayList<SecurityToken>();
                tokens.add(new SecurityToken("ak", appKey));
                tokens.add(new SecurityToken("cd", clientId));
                tokens.add(new SecurityToken("ac", auth));
                tokens.add(new SecurityToken("st", storeId));
                tokens.add(new SecurityToken("sv", version));
                return tokens.toArray(new SecurityToken[tokens.size()]);
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception at GetTokens :" + e.getMessage());
        }
        return null;
    }
}
