package com.zenrivio.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class of Plug-in Resources
 *
 */
abstract class PluginResources extends Resources {
    /**
     * Stays null if the reflective lookup fails, so a later loadXmlParser call throws
     * NullPointerException.
     */
    private static Method loadXmlResourceParserMethod;
    private final boolean ownsAssets;

    static {
        try {
            // Looks up the non-public Resources method with the signature (String, int, int,
            // String) and opens it for reflective calls.
            loadXmlResourceParserMethod = Resources.class.getDeclaredMethod("loadXmlResourceParser",
                            String.class, Integer.TYPE, Integer.TYPE, String.class);
            loadXmlResourceParserMethod.setAccessible(true);
        }
        catch (Exception e) {
            // Don't crash
        }
    }

    /**
     * Constructor
     * @param assets    AssetManager
     * @param metrics   DisplayMetrics
     * @param config    Configuration
     * @param own       true to take control the life period of AssetManager
     */
    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config, boolean own) {
        super(assets, metrics, config);
        this.ownsAssets = own;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The AssetManager is closed only when this instance was told it owns it, so a shared one
        // stays open for other users.
        if (ownsAssets) {
            getAssets().close();
        }
    }

    /**
     * Helper method to load XmlResourceParser
     * @param file      File path
     * @param id        Resource id
     * @param cookie    Asset cookie
     * @param type      XML file type
     * @return XmlResourceParser
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected XmlResourceParser loadXmlParser(String file, int id, int cookie, String type)
                    throws IllegalAccessException, InvocationTargetException {
        // Invokes the hidden method on this instance; exceptions from the target come wrapped in
        // InvocationTargetException.
        return (XmlResourceParser)loadXmlResourceParserMethod.invoke(this, file, id, cookie, type);
    }
}
