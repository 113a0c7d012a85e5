/*
 * Builds a JSON POST that carries an authorization token. buildRequest calls createChallengeToken,
 * which calls buildChallenge; that fills a ChallengeContext with device and app details and stores
 * in it a digest over the config secret, the context text, the body's digest and the identifier.
 * The context is then serialized and encrypted. The token wraps the config's secret id and that
 * ciphertext in Base64-encoded JSON.
 */
package com.zenrivio.mobile.web.challenge;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.ArrayChecks;
import com.zenrivio.mobile.web.config.AuthConfig;
import com.zenrivio.mobile.web.digest.DigestHelper;
import com.zenrivio.mobile.web.storage.AuthorizationModels;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeBuilder {
    private static final String LOG_TAG = ChallengeBuilder.class.getName();

    /**
     * Returns null when no token could be made. Otherwise the body is json as UTF-8 with type
     * application/json, which is the same string the token was computed over.
     */
    public static HttpPost buildRequest(String strUrl, String json, Context ctx, AuthConfig configParams) {
        HttpPost ret = null;
        String tokenChallenge = createChallengeToken(json, ctx, configParams);
        if (!TextUtils.isEmpty(tokenChallenge)) {
            ret = new HttpPost(strUrl);
            try {
                StringEntity params = new StringEntity(json, "UTF-8");
                params.setContentType("application/json");
                ret.setEntity(params);
            } catch (UnsupportedCharsetException e) {
                DebugLog.errorThrowable(LOG_TAG, "UnsupportedCharsetException", e);
            }
            ret.addHeader("Authorization", "McAfee-Mobile-Authorization " + tokenChallenge);
        } else {
            if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
                DebugLog.debug(LOG_TAG, "returning null for HttpPsot" + ret);
            }
        }
        return ret;
    }

    /**
     * Produces Base64, without line wrapping, of a JSON object with the keys SecretId and
     * challenge; for example, secret id 5 gives text holding "SecretId":5. Returns null if
     * buildChallenge gave null or building the JSON failed.
     */
    public static String createChallengeToken(String json, Context ctx, AuthConfig configParams) {
        String challengeTokken = null;
        String encryptedChallenge = buildChallenge(ctx, json, configParams);
        if (encryptedChallenge != null) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("SecretId", configParams.getSecretId());
                jsonObj.put("challenge", encryptedChallenge);
                challengeTokken = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.NO_WRAP);
            } catch (JSONException je) {
                DebugLog.error(LOG_TAG, "JSONException  - " + je);
            }
        }

        return challengeTokken;
    }

    /**
     * Passes the config key into the iv slot of createChallengeContext and the config secret into
     * the iv slot of encryptChallenge.
     */
    public static String buildChallenge(Context ctx, String json, AuthConfig configParams) {
        String encryptedChallenge = null;

        if (configParams.isInitialized()) {
            encryptedChallenge = encryptChallenge(createChallengeContext(ctx, json, configParams.getDigestAlgorithm(), configParams.getSecret(), configParams.getKey(), configParams.getIdentifier()), configParams.getKey(), configParams.getSecret(), configParams.getKeySize(), configParams.getRounds());
        } else {
            DebugLog.error(LOG_TAG, "Configuration params are not intialized");
        }
        return encryptedChallenge;
    }

    /**
     * The digest input is secret, the context's toString, iv, the digest of json and identifier,
     * joined in that order. idur is outside toString, so it does not feed its own hash.
     */
    private static AuthorizationModels.ChallengeContext createChallengeContext(Context ctx, String json, String digestAlgorithm, String secret, String iv, String identifier) {
        AuthorizationModels.ChallengeContext challengeContext = new AuthorizationModels.ChallengeContext(ctx);
        String jsonHash = DigestHelper.digest(json, digestAlgorithm);
        challengeContext.setIdsi(DigestHelper.digest(secret + challengeContext + iv + jsonHash + identifier, digestAlgorithm));
        return challengeContext;
    }

    /**
     * Encrypts the Gson form of the context, idur included, and puts the text ArrayChecks.prefix
     * returns for rounds in front of it.
     */
    private static String encryptChallenge(AuthorizationModels.ChallengeContext challengeContext, String key, String iv, int keySize, int rounds) {
        String encryptedString = null;
        String challengeJson = toJson(challengeContext);
        try {
            encryptedString = AESEncryption.encryptWithPassword(challengeJson, key, iv, keySize);
        } catch (Exception e) {
            DebugLog.errorThrowable(LOG_TAG, "Exception while encryption of challenge", e);
        }
        return ArrayChecks.prefix(rounds) + encryptedString.toString();
    }

    /**
     * The static TAG is skipped, and by default Gson leaves out null fields.
     */
    public static String toJson(AuthorizationModels.ChallengeContext challengeContext) {
        Gson gson = new Gson();
        return gson.toJson(challengeContext, AuthorizationModels.ChallengeContext.class);
    }
}
