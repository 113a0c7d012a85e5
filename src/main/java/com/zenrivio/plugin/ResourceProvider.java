/*
 * Declares the resource lookups that ApkResources serves from a loaded package, matching the
 * Resources getters, plus configuration and cache control.
 */
package com.zenrivio.plugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;

public interface ResourceProvider {
    public CharSequence getText(int id);
    public String getString(int id);
    public String getString(int id, Object... formatArgs);
    public CharSequence[] getTextArray(int id);
    public String[] getStringArray(int id);
    public CharSequence getQuantityText(int id, int quantity);
    public String getQuantityString(int id, int quantity);
    public String getQuantityString(int id, int quantity, Object... formatArgs);
    public InputStream openRawResource(int id);
    public InputStream openRawResource(int id, TypedValue value);
    public AssetFileDescriptor openRawResourceFd(int id);
    /**
     * The OrNull variants box primitives so that a missing or unreadable resource can be reported
     * as null; in ApkResources every lookup returns null on failure.
     */
    public Boolean getBooleanOrNull(int id);
    public Integer getIntegerOrNull(int id);
    public Integer getColorOrNull(int id);
    public Float getDimensionOrNull(int id);
    public Integer getDimensionPixelOffsetOrNull(int id);
    public Integer getDimensionPixelSizeOrNull(int id);
    public Float getFractionOrNull(int id, int base, int pbase);
    public Drawable getDrawable(int id);
    public Drawable getDrawableForDensity(int id, int density);
    public Movie getMovie(int id);
    public ColorStateList getColorStateList(int id);
    public XmlResourceParser getLayout(int id);
    public XmlResourceParser getAnimation(int id);
    public XmlResourceParser getXml(int id);
    
    /**
     * Applies a new configuration and display metrics; ApkResources also drops its cached drawable
     * states here.
     */
    public void updateConfiguration(Configuration config, DisplayMetrics metrics);
    /**
     * Clears cached data without changing the configuration.
     */
    public void resetCache();
}
