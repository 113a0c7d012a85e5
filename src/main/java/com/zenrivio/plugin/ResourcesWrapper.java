/*
 * Serves Android resource lookups from up to three sources in a fixed order: an optional delegate
 * provider, then a resource loader for plain text and text arrays, then the wrapped base
 * Resources. A ReadWriteLock supplied by the caller guards the delegate and loader. Each getter
 * holds the read lock only while it asks the delegate and loader, and falls back to the base
 * lookup after releasing it. Swapping the delegate, releasing it and changing configuration all
 * take the write lock, so a reader never sees a new delegate paired with loader state built for
 * the old one.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Resources that look values up in the delegate and the loader first and
 * fall back to the base resources otherwise.
 */
final class ResourcesWrapper extends PluginResources {
    /**
     * Guards delegate and loader; it is null while the super constructor runs, because it is
     * assigned only after super returns.
     */
    private final ReadWriteLock lock;
    /**
     * Built with this wrapper, so the loader can resolve through these same resources; it is
     * invalidated or refreshed whenever the delegate or configuration changes.
     */
    private final ResourceLoader loader;
    /**
     * Null means every lookup skips straight to the loader or the base; it is reassigned only
     * under the write lock.
     */
    private ResourceProvider delegate;

    /**
     * Set only by the public constructor, after the private constructor has returned; getDrawable
     * reads its theme on Lollipop and later.
     */
    Context context;

    /**
     * Copies the assets, display metrics and configuration of the given Resources and passes
     * isThemeable as false; the lock may be shared with other holders because it is passed in.
     */
    public ResourcesWrapper(Context context, Resources other, ReadWriteLock lock) {
        this(context, other.getAssets(), other.getDisplayMetrics(), other.getConfiguration(), false, lock);
        this.context = context;
        // Runs after this(...), so the copied class loader replaces the one the super constructor
        // installed.
        shareClassLoader(other);
    }

    /**
     * The public constructor gives Resources the system class loader, through which the drawable
     * inflater loads drawable classes named in XML; the wrapper takes the class loader of the
     * Resources it wraps, as it takes its assets.
     */
    private void shareClassLoader(Resources other) {
        try {
            // Looked up on Resources.class rather than getClass(), because getDeclaredField finds
            // only fields declared on that exact class and the field is declared on Resources, not
            // on this subclass.
            java.lang.reflect.Field field = Resources.class.getDeclaredField("mClassLoader");
            field.setAccessible(true);
            field.set(this, field.get(other));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the platform's default class loader stays
        }
    }

    private ResourcesWrapper(Context context, AssetManager assets, DisplayMetrics metrics, Configuration config,
                             boolean isThemeable, ReadWriteLock lock) {
        // Runs before lock and loader are assigned; a super constructor that calls
        // updateConfiguration reaches the override below while both are still null.
        super(assets, metrics, config, isThemeable);

        this.lock = lock;
        this.loader = new ResourceLoader(context, this);
    }

    /**
     * Replaces the delegate and invalidates the loader's state in one write-locked step;
     * setDelegate can also pass null to turn delegate lookups off.
     */
    public void setDelegate(ResourceProvider provider) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            delegate = provider;
            loader.invalidate();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same as setDelegate, except the loader is refreshed instead of invalidated while the write
     * lock is still held.
     */
    public void setDelegateAndRefresh(ResourceProvider provider) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            delegate = provider;
            loader.refresh();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Keeps the current delegate but clears its cache and invalidates the loader; lookups continue
     * to use the delegate afterwards.
     */
    public void release() {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            if (delegate != null) {
                delegate.resetCache();
            }
            loader.invalidate();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The base configuration is updated first and outside the lock, so the base is current
        // before the delegate and loader are brought in line.
        super.updateConfiguration(config, metrics);

        // The super constructor calls this before the lock is assigned
        if (lock != null) {
            Lock writeLock = lock.writeLock();
            writeLock.lock();
            try {
                if (delegate != null) {
                    // The delegate receives the same configuration and metrics as the base,
                    // keeping the sources consistent for locale- or density-dependent values.
                    delegate.updateConfiguration(config, metrics);
                }
                loader.invalidate();
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Null is the not-found signal at each step: delegate, then loader, then base; only the base
     * lookup can fail for an unknown id, and it runs after the read lock is released.
     */
    @Override
    public CharSequence getText(int id) {
        CharSequence string = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                string = delegate.getText(id);
            }

            if (string == null) {
                string = loader.loadText(id);
            }
        } finally {
            readLock.unlock();
        }

        if (string == null) {
            string = super.getText(id);
        }

        return string;
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        CharSequence string = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                string = delegate.getText(id);
            }

            if (string == null) {
                string = loader.loadText(id);
            }
        } finally {
            readLock.unlock();
        }

        if (string == null) {
            string = super.getText(id, def);
        }

        return string;
    }

    /**
     * Loader text is turned into a String with toString, so any styling the CharSequence carried
     * is lost on that path.
     */
    @Override
    public String getString(int id) {
        String string = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                string = delegate.getString(id);
            }

            if (string == null) {
                CharSequence text = loader.loadText(id);
                if (text != null) {
                    string = text.toString();
                }
            }
        } finally {
            readLock.unlock();
        }

        if (string == null) {
            string = super.getString(id);
        }

        return string;
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        String string = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                // The delegate formats by itself and receives the arguments unchanged.
                string = delegate.getString(id, formatArgs);
            }

            if (string == null) {
                CharSequence text = loader.loadText(id);
                if (text != null) {
                    // Formats with the configured locale, so a loader text of "%d items" with
                    // arguments {3} yields "3 items", and number formatting follows that locale.
                    string = String.format(getConfiguration().locale, text.toString(), formatArgs);
                }
            }
        } finally {
            readLock.unlock();
        }

        if (string == null) {
            string = super.getString(id, formatArgs);
        }

        return string;
    }

    /**
     * Same three-step order as getText, with the loader supplying whole text arrays.
     */
    @Override
    public CharSequence[] getTextArray(int id) {
        CharSequence[] res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getTextArray(id);
            }

            if (res == null) {
                res = loader.loadTextArray(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getTextArray(id);
        }

        return res;
    }

    /**
     * The loader provides string arrays directly, so the elements are not converted from
     * CharSequence here.
     */
    @Override
    public String[] getStringArray(int id) {
        String[] res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getStringArray(id);
            }

            if (res == null) {
                res = loader.loadStringArray(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getStringArray(id);
        }

        return res;
    }

    /**
     * Plurals skip the loader and go from the delegate straight to the base.
     */
    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        CharSequence res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getQuantityText(id, quantity);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getQuantityText(id, quantity);
        }

        return res;
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        String res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getQuantityString(id, quantity);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getQuantityString(id, quantity);
        }

        return res;
    }

    /**
     * The delegate gets the format arguments as given; on the base path the super method handles
     * both plural choice and formatting.
     */
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        String res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getQuantityString(id, quantity, formatArgs);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getQuantityString(id, quantity, formatArgs);
        }

        return res;
    }

    /**
     * The delegate answers with a boxed Boolean, so "absent" is told apart from false: a delegate
     * value of false is returned as is and never falls through to the base.
     */
    @Override
    public boolean getBoolean(int id) {
        Boolean res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getBooleanOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getBoolean(id);
    }

    /**
     * As with getBoolean, null rather than zero marks absence, so a delegate value of 0 is kept.
     */
    @Override
    public int getInteger(int id) {
        Integer res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getIntegerOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getInteger(id);
    }

    /**
     * A delegate color of 0 (fully transparent) is a real answer and is returned, because only
     * null sends the lookup to the base.
     */
    @Override
    public int getColor(int id) {
        Integer res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getColorOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getColor(id);
    }

    /**
     * Delegate state lists take precedence; the base one is used when the delegate is unset or
     * returns null.
     */
    @Override
    public ColorStateList getColorStateList(int id) {
        ColorStateList res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getColorStateList(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getColorStateList(id);
    }

    /**
     * The delegate returns the dimension already as a Float; null falls through to the base, which
     * applies the current display metrics.
     */
    @Override
    public float getDimension(int id) {
        Float res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getDimensionOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getDimension(id);
    }

    /**
     * Offset and size come from separate delegate calls, so the delegate decides the rounding for
     * each.
     */
    @Override
    public int getDimensionPixelOffset(int id) {
        Integer res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getDimensionPixelOffsetOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) {
        Integer res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getDimensionPixelSizeOrNull(id);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getDimensionPixelSize(id);
    }

    /**
     * Base and parentBase are passed unchanged to whichever source answers.
     */
    @Override
    public float getFraction(int id, int base, int parentBase) {
        Float res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getFractionOrNull(id, base, parentBase);
            }
        } finally {
            readLock.unlock();
        }

        return res != null ? res : super.getFraction(id, base, parentBase);
    }

    /**
     * Only the base fallback uses the context's theme, and only on Lollipop and later; a drawable
     * from the delegate is returned without any theme applied by this method.
     */
    @Override
    public Drawable getDrawable(int id) {
        Drawable res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getDrawable(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                res = super.getDrawable(id, context.getTheme());
            } else {
                res = super.getDrawable(id);
            }
        }

        return res;
    }

    /**
     * The density is passed through; the base fallback here does not apply the context's theme.
     */
    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        Drawable res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getDrawableForDensity(id, density);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getDrawableForDensity(id, density);
        }

        return res;
    }

    /**
     * Same delegate-then-base order; the loader plays no part for movies.
     */
    @Override
    public Movie getMovie(int id) {
        Movie res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getMovie(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getMovie(id);
        }

        return res;
    }

    /**
     * Layout parsers come from the delegate if it has one for the id, otherwise from the base.
     */
    @Override
    public XmlResourceParser getLayout(int id) {
        XmlResourceParser res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getLayout(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getLayout(id);
        }

        return res;
    }

    /**
     * Animation XML follows the same delegate-then-base order as layouts.
     */
    @Override
    public XmlResourceParser getAnimation(int id) {
        XmlResourceParser res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getAnimation(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getAnimation(id);
        }

        return res;
    }

    /**
     * Raw XML follows the same delegate-then-base order as layouts.
     */
    @Override
    public XmlResourceParser getXml(int id) {
        XmlResourceParser res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.getXml(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.getXml(id);
        }

        return res;
    }

    /**
     * The stream comes from the delegate or the base, and in both cases the caller closes it.
     */
    @Override
    public InputStream openRawResource(int id) {
        InputStream res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.openRawResource(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.openRawResource(id);
        }

        return res;
    }

    /**
     * The TypedValue is forwarded to whichever source answers.
     */
    @Override
    public InputStream openRawResource(int id, TypedValue value) {
        InputStream res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.openRawResource(id, value);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.openRawResource(id, value);
        }

        return res;
    }

    /**
     * The descriptor comes from the delegate or the base, and the caller closes it.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int id) {
        AssetFileDescriptor res = null;

        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            if (delegate != null) {
                res = delegate.openRawResourceFd(id);
            }
        } finally {
            readLock.unlock();
        }

        if (res == null) {
            res = super.openRawResourceFd(id);
        }

        return res;
    }

    @Override
    public TypedArray obtainTypedArray(int id) {
        // Each typed array from the base is wrapped by PluginTypedArray before it is returned.
        return PluginTypedArray.wrap(super.obtainTypedArray(id));
    }

    /**
     * Wrapped the same way as obtainTypedArray; the attributes themselves are resolved only by the
     * base, never by the delegate or loader.
     */
    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return PluginTypedArray.wrap(super.obtainAttributes(set, attrs));
    }
}
