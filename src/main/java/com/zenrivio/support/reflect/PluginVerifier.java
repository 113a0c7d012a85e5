/*
 * Compares the signing certificates of this app with those of another package or a given signature
 * array, fetched through ReflectUtil with method and class names held in ContextInstaller. A match
 * means every signature of this app is also in the other set. Multi-entry signature arrays are
 * first reduced by dropping entries whose subject is the previous entry's issuer; for installed
 * packages this happens only below Lollipop, while signatures passed to matchesSigners are always
 * reduced.
 */
package com.zenrivio.support.reflect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PluginVerifier {
    /**
     * Lookup failures are thrown rather than turned into false; an unknown targetPackage reaches
     * the caller as InvocationTargetException wrapping NameNotFoundException.
     */
    public static boolean matchesSigner(Context context, String targetPackage) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        Object[] mySigns = getSignatures(context, context.getPackageName());
        Object[] theirSigns = getSignatures(context, targetPackage);
        return containsAll(mySigns, theirSigns);
    }
    
    /**
     * The given signatures are always reduced with uniqueCertificates, whatever the API level,
     * while this app's own are reduced only below Lollipop.
     */
    public static boolean matchesSigners(Context context, Object[] signatures) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        Object[] mySigns = getSignatures(context, context.getPackageName());
        Object[] theirSigns = uniqueCertificates(signatures);
        return containsAll(mySigns, theirSigns);
    }
    
    private final static Object[] getSignatures(Context context, String packageName) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        PackageManager pm = context.getPackageManager();
        Method getPkgInfo = ReflectUtil.findMethod(pm, new ContextInstaller("getPackageInfo"), String.class, int.class);
        // Calls getPackageInfo with GET_SIGNATURES, then reads the public signatures field of the
        // PackageInfo it returns.
        Object info = getPkgInfo.invoke(pm, packageName, PackageManager.GET_SIGNATURES);
        Field signField = ReflectUtil.findField(info, new ContextInstaller("signatures"));
        Object[] signs = (Object[]) signField.get(info);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            signs = uniqueCertificates(signs);
        }
        return signs;
    }
    
    private final static Object[] uniqueCertificates(Object[] signatures) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        // An array of exactly one entry comes back unchanged; any other length, including zero,
        // goes through the filter, and an empty array gives an empty result.
        if (1 != signatures.length) {
            List<Object> filtered = new ArrayList<Object>(signatures.length);
            Class<?> cfClz = ReflectUtil.loadClass(new ContextInstaller("java.security.cert.CertificateFactory"));
            Method gerCertMethod = ReflectUtil.findMethod(cfClz, new ContextInstaller("generateCertificate"), InputStream.class);
            Class<?> x509Certclz = ReflectUtil.loadClass(new ContextInstaller("java.security.cert.X509Certificate"));
            Method getSubjectDNMethod = ReflectUtil.findMethod(x509Certclz, new ContextInstaller("getSubjectDN"));
            Method getIssuerDNMethod = ReflectUtil.findMethod(x509Certclz, new ContextInstaller("getIssuerDN"));
            Class<?> signatureClz = ReflectUtil.loadClass(new ContextInstaller("android.content.pm.Signature"));
            Method getTokenMethod = ReflectUtil.findMethod(signatureClz, new ContextInstaller("toByteArray"));

            Method getInstmethod = ReflectUtil.findMethod(cfClz, new ContextInstaller("getInstance"), String.class);
            // getInstance is static, so the receiver passed to invoke is null.
            Object fac = getInstmethod.invoke(null, new ContextInstaller("X.509").decode());
            
            // a signature whose subject is the previous one's issuer belongs to the same chain and is skipped
            Object currCertificate = null;
            int i = 0;
            while(i < signatures.length){
                byte[] rawData = (byte[]) getTokenMethod.invoke(signatures[i]);
                Object cert = gerCertMethod.invoke(fac, new ByteArrayInputStream(rawData));
                // The first entry is always kept, because currCertificate starts as null. E.g.
                // [leaf: subject A, issuer B; next: subject B, issuer C] keeps only the leaf,
                // since the second entry's subject B equals the previous issuer.
                if (!getSubjectDNMethod.invoke(cert).equals(currCertificate)) {
                    filtered.add(signatures[i]);
                }
                // Each entry is compared only with the entry just before it, not with every
                // earlier one.
                currCertificate = getIssuerDNMethod.invoke(cert);
                i++;
            }
            signatures = filtered.toArray();
        }
        return signatures;
    }
    
    /**
     * True when every element of arr1 is in arr2, so extra entries in arr2 are allowed and an
     * empty arr1 gives true.
     */
    private final static boolean containsAll(Object[] arr1, Object[] arr2) {
        boolean succed = false;
        for (Object obj1 : arr1) {
            if (!contains(arr2, obj1)) {
                return succed;
            }
        }
        succed = true;
        return succed;
    }
    
    /**
     * Matches by obj.equals, so an equal element counts as a match; obj must not be null.
     */
    private final static boolean contains(Object[] arr, Object obj) {
        boolean succed = false;
        for (Object curr : arr) {
            if (obj.equals(curr)) {
                succed = true;
                break;
            }
        }
        return succed;
    }
}
