package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (OpenCVLoader, shipped obfuscated as "b"): a() loads the
 * native OpenCV library of the served desktop build (org.openpnp:opencv) and says whether it
 * could. The blur finder needs it; everything else starts without it.
 */
public final class b {
    private static Boolean loaded;

    private b() {
    }

    public static synchronized boolean a() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
