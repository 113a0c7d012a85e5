/*
 * Serves a plugin package's resources to callers that ask by host resource ids. Each getter first
 * maps the requested id through idMap. An unmapped id (0) or any exception from the lookup yields
 * null instead of throwing, and the failure is logged at warning level with the plugin id and
 * requested id in hex, as in "getText(7f030001[7f0b0002])". Drawables defined in XML are inflated
 * against the host Resources, and their constant states are kept in a weak cache that
 * configuration changes and resetCache empty. Scalar getters return boxed values, so null can mean
 * "not available" rather than false or zero.
 */
package com.zenrivio.plugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.zenrivio.debug.DebugLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

final class ApkResources extends PluginResources implements ResourceProvider
{
    /**
     * Maps host ids to plugin ids. SparseIntArray.get returns 0 for a missing key, and every
     * getter treats 0 as "not provided by the plugin".
     */
    private final SparseIntArray idMap;
    /**
     * Keyed by plugin id, not host id. The weak references let a state be reused only while some
     * drawable still holds it; cleared entries are removed on the next lookup of that id.
     */
    private final SparseArray<WeakReference<ConstantState>> drawableCache = new SparseArray<WeakReference<ConstantState>>();
    /**
     * Holds at most one reusable TypedValue. A caller takes it with getAndSet(null), so two
     * threads never share one; a caller that finds it empty allocates a new one, and whichever
     * caller returns one last leaves it here.
     */
    private final AtomicReference<TypedValue> spareTypedValue = new AtomicReference<TypedValue>();
    /**
     * The host Resources passed in. Its metrics and configuration seed the superclass, and
     * drawables are created against it rather than against this object.
     */
    private final Resources resources;

    public ApkResources(AssetManager assets, Resources base, SparseIntArray idMap) {
        // Captures the host's metrics and configuration as they are now; later changes reach this
        // object only through updateConfiguration.
        super(assets, base.getDisplayMetrics(), base.getConfiguration(), true);
        this.resources = base;
        // The map is stored as given, so any later change to it changes which ids this object
        // resolves.
        this.idMap = idMap;
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The superclass is updated first, and the drawable cache is then emptied so that states
        // built under the old configuration are not reused.
        super.updateConfiguration(config, metrics);
        clearCache();
    }

    @Override
    public CharSequence getText(int id) {
        CharSequence result = null;
        // Every getter below repeats this shape: the host id is translated, and only a nonzero
        // plugin id reaches the superclass.
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getText(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getText(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public String getString(int id) {
        String result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // If the superclass returns null text, toString throws; the exception is caught
                // and the method returns null.
                result = super.getText(pluginId).toString();
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getString(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        String result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                final CharSequence raw = super.getText(pluginId);
                // Formats with this object's configuration locale. For example, raw "%1$d files"
                // with argument 3 gives "3 files". A pattern that does not fit the arguments
                // throws, and the result is null.
                result = String.format(this.getConfiguration().locale, raw.toString(), formatArgs);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getString(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public CharSequence[] getTextArray(int id) {
        CharSequence[] result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Entries may be styled CharSequences; getStringArray below returns them as plain
                // strings.
                result = super.getTextArray(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getTextArray(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public String[] getStringArray(int id) {
        String[] result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getStringArray(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getStringArray(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        CharSequence result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // The superclass picks the plural form from quantity under this object's
                // configuration; for example, quantity 1 selects the "one" form in English.
                result = super.getQuantityText(pluginId, quantity);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getQuantityText(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        String result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                final CharSequence raw = super.getQuantityText(pluginId, quantity);
                result = raw.toString();
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getQuantityString(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        String result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                final CharSequence raw = super.getQuantityText(pluginId, quantity);
                // quantity only selects the plural form and is not added to formatArgs, so callers
                // pass it again if the pattern prints it.
                result = String.format(this.getConfiguration().locale, raw.toString(), formatArgs);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getQuantityString(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Boolean getBooleanOrNull(int id) {
        Boolean result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Autoboxed so that a stored false can be told apart from the null returned on
                // failure.
                result = super.getBoolean(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getBoolean(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Integer getIntegerOrNull(int id) {
        Integer result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getInteger(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getInteger(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Integer getColorOrNull(int id) {
        Integer result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // The color comes back as a packed ARGB int, boxed so that null can signal a
                // failed lookup.
                result = super.getColor(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getColor(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public ColorStateList getColorStateList(int id) {
        ColorStateList result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getColorStateList(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getColorStateList(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Float getDimensionOrNull(int id) {
        Float result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Already scaled to pixels by the display metrics, but still fractional.
                result = super.getDimension(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getDimension(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Integer getDimensionPixelOffsetOrNull(int id) {
        Integer result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Truncates toward zero; for example, 2.6 px gives 2.
                result = super.getDimensionPixelOffset(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getDimensionPixelOffset(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Integer getDimensionPixelSizeOrNull(int id) {
        Integer result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Rounds instead, and a nonzero size never becomes 0; for example, 2.6 px gives 3
                // and 0.3 px gives 1.
                result = super.getDimensionPixelSize(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getDimensionPixelSize(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Float getFractionOrNull(int id, int base, int pbase) {
        Float result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // base scales "%" fractions and pbase scales "%p" ones; for example, "50%" with
                // base 200 gives 100.
                result = super.getFraction(pluginId, base, pbase);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getFraction(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public Drawable getDrawable(int id) {
        Drawable result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // The cache lookup and the removal of a cleared reference happen under the cache's
                // lock, because other callers may fill or clear the cache at the same time.
                synchronized (drawableCache) {
                    final WeakReference<ConstantState> ref = drawableCache.get(pluginId);
                    if (null != ref) {
                        final ConstantState state = ref.get();
                        if (null != state) {
                            // Each hit yields a new Drawable from the shared state, so callers get
                            // separate instances over the same underlying data. The return inside
                            // the try skips all the TypedValue work below.
                            result = state.newDrawable(resources);
                            return result;
                        }
                        // The referent was collected, so the entry is dropped and the drawable is
                        // rebuilt below.
                        drawableCache.delete(pluginId);
                    }
                }

                TypedValue value = spareTypedValue.getAndSet(null);
                if (null == value) value = new TypedValue();
                // Passing true resolves references, so value ends up describing the final entry,
                // whose string is its file path inside the package.
                this.getValue(pluginId, value, true);
                // Only file paths ending in ".xml" take the local inflation route; anything else,
                // such as a bitmap file, goes straight to the superclass.
                if (null != value.string && value.string.toString().endsWith(".xml")) {
                    result = loadXmlDrawable(pluginId, value);
                    if (null != result) {
                        synchronized (drawableCache) {
                            // Only XML drawables are cached. The stored state comes from the same
                            // drawable that is returned to this caller.
                            drawableCache.put(pluginId, new WeakReference<ConstantState>(result.getConstantState()));
                        }
                    }
                } else {
                    result = null;
                }
                // Returns the TypedValue for the next caller. If an exception skips this line, the
                // slot stays empty and a later call allocates a fresh TypedValue.
                spareTypedValue.set(value);
                if (null == result) {
                    // Reached for non-XML entries and when local XML inflation returned null.
                    result = super.getDrawable(pluginId);
                }
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getDrawable(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
                result = null;
            }
        }
        return result;
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        Drawable result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // Borrows the spare TypedValue the same way getDrawable does, but this method
                // neither reads from nor adds to the drawable cache.
                TypedValue value = spareTypedValue.getAndSet(null);
                if (null == value) value = new TypedValue();
                this.getValue(pluginId, value, true);
                if (null != value.string && value.string.toString().endsWith(".xml")) {
                    // The XML route does not use density; only the superclass fallback receives
                    // it.
                    result = loadXmlDrawable(pluginId, value);
                }
                spareTypedValue.set(value);
                if (null == result) {
                    result = super.getDrawableForDensity(pluginId, density);
                }
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getDrawable(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
                result = null;
            }
        }
        return result;
    }

    @Override
    public Movie getMovie(int id) {
        Movie result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getMovie(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getMovie(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public XmlResourceParser getLayout(int id) {
        XmlResourceParser parser = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // The returned parser belongs to the caller, who should close it when done.
                parser = super.getLayout(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getLayout(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return parser;
    }

    @Override
    public XmlResourceParser getAnimation(int id) {
        XmlResourceParser result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getAnimation(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getAnimation(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public XmlResourceParser getXml(int id) {
        XmlResourceParser result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                result = super.getXml(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "getXml(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public InputStream openRawResource(int id) {
        InputStream result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // The caller owns the stream and must close it.
                result = super.openRawResource(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "openRawResource(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) {
        InputStream result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // As a side effect, the superclass fills value with the entry's details.
                result = super.openRawResource(pluginId, value);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "openRawResource(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) {
        AssetFileDescriptor result = null;
        int pluginId = idMap.get(id);
        if (0 != pluginId) {
            try {
                // This works only for entries stored uncompressed in the package; otherwise the
                // superclass throws and null is returned.
                result = super.openRawResourceFd(pluginId);
            } catch (Exception e) {
                if (DebugLog.isLoggable("ApkResources", Log.WARN))
                    DebugLog.warnThrowable("ApkResources", "openRawResourceFd(" + Integer.toHexString(pluginId) + '[' + Integer.toHexString(id) + "])", e);
            }
        }
        return result;
    }

    @Override
    public void resetCache() {
        // Has the same effect on drawables as a configuration change but leaves the configuration
        // alone: later getDrawable calls rebuild XML drawables.
        clearCache();
    }

    private final Drawable loadXmlDrawable(int id, TypedValue value) {
        Drawable result = null;
        try {
            // The parser is opened from the resolved file path, the plugin id, the TypedValue's
            // asset cookie and the "drawable" type.
            XmlResourceParser parser = loadXmlParser(value.string.toString(), id, value.assetCookie, "drawable");
            // Inflated against the host Resources, so references inside the XML resolve through
            // the host and not through this object.
            result = Drawable.createFromXml(resources, parser);
            parser.close();
            // Copies the resource's configuration-change mask onto the drawable.
            result.setChangingConfigurations(value.changingConfigurations);
        } catch (Exception e) {
            if (DebugLog.isLoggable("ApkResources", Log.WARN))
                DebugLog.warnThrowable("ApkResources", "loadXmlDrawable(" + id + ", " + value + ")", e);
            // Returning null makes both drawable getters fall back to the superclass lookup.
            result = null;
        }
        return result;
    }

    /**
     * Shared by updateConfiguration and resetCache. It takes the cache's lock so that clearing
     * cannot interleave with a getDrawable lookup or insert.
     */
    private final void clearCache() {
        // May run from the super constructor before the cache field is initialized
        if (null != drawableCache) {
            synchronized (drawableCache) {
                drawableCache.clear();
            }
        }
    }
}
