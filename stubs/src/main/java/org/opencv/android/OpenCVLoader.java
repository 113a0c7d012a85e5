package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (OpenCVLoader): initDebug() loads the native OpenCV library
 * of the served desktop build (org.openpnp:opencv) and says whether it could. The blur finder needs
 * it; everything else starts without it.
 */
public final class OpenCVLoader {
    private static Boolean loaded;

    private OpenCVLoader() {
    }

    public static synchronized boolean initDebug() {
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
