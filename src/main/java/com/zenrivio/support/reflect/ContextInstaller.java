/*
 * Holds text as chars XORed with a key built from the package name, a "-" and the version name,
 * each char XORed with the version code and masked to 19 bits. decode XORs again with the same
 * key, so the original text comes back when the key is the same at construction and at decode.
 */
package com.zenrivio.support.reflect;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class ContextInstaller {
    private static volatile int[] xorKey = null;
    /**
     * encoded text
     */
    private final char[] encoded;
    
    /**
     * Builds the key once. If the package lookup fails, the key stays null and xor returns its
     * input unchanged.
     */
    public static final void initKey(Context context) {
        if (null != xorKey) return;
        
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = info.versionCode;
            char[] context_chs = (context.getPackageName() + "-" + info.versionName).toCharArray();
            int[] xor_key_local = new int[context_chs.length];
            for (int i = 0; i < context_chs.length; i++) {
                xor_key_local[i] = (context_chs[i] ^ versionCode) & 0x7FFFF;
            }
            // ensure atomic assignment
            xorKey = xor_key_local;
        } catch (Exception e) {
            // ignore, not able to initial the key
        }
    }
    
    public ContextInstaller(String text) {
        this.encoded = xor(text.toCharArray());
    }
    
    public String decode() {
        return new String(xor(encoded));
    }
    
    private static final char[] xor(char[] content) {
        if (null != xorKey) {
            char[] encoded = new char[content.length];
            for (int i = 0; i < content.length; i++) {
                // The key repeats when the text is longer than it, and the cast keeps only the low
                // 16 bits of each XOR.
                encoded[i] = (char) (content[i] ^ xorKey[i % xorKey.length]);
            }
            content = encoded;
        }
        return content;
    }
}
