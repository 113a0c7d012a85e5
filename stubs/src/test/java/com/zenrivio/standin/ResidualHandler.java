package com.zenrivio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in server: the residual-file database (ResidualClient's
 * POST .../apprep/junk/v1/sdk/app/sync/&lt;salt&gt;/&lt;sign&gt;, {"pkgs":[{"pkgName","versionCode"}]}).
 * Answers {"data":{pkg:[{score,act,path,category,type}]}} for each asked package that the data
 * file residuals.json lists, each path encrypted as ResidualFileManager reads it (AES/CBC, the IV
 * first, the key from the package name and the app's key parts). The salt and sign are taken as
 * sent.
 */
public class ResidualHandler implements Handler {

    private static final String PREFIX = md5Hex("9a77de6e-1e78-4901-9ebd-y1a625fbbb7d-8hjd");
    private static final String SUFFIX = md5Hex("9a77de6e-xefkj-3496-9ebd-y1a625fbbb7d");

    @Override
    public void handle(Call call) throws IOException {
        JsonObject known = JsonParser.parseString(Files.readString(
                StandInServer.dataFile(call.host, "/residuals.json").toPath())).getAsJsonObject();
        JsonObject data = new JsonObject();
        for (JsonElement pkg : JsonParser.parseString(call.text()).getAsJsonObject().getAsJsonArray("pkgs")) {
            String name = pkg.getAsJsonObject().get("pkgName").getAsString();
            if (!known.has(name)) {
                continue;
            }
            JsonArray files = new JsonArray();
            for (JsonElement file : known.getAsJsonArray(name)) {
                JsonObject entry = file.getAsJsonObject().deepCopy();
                entry.addProperty("path", encrypt(entry.get("path").getAsString(), name));
                files.add(entry);
            }
            data.add(name, files);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        call.reply(200, reply.toString());
    }

    private static String encrypt(String path, String pkg) throws IOException {
        try {
            String key = md5Hex(PREFIX + md5Hex(pkg) + SUFFIX);
            byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(path.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
