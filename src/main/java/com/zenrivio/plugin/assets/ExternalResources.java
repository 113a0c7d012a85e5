/*
 * Serves drawables, movies, XML parsers and raw streams for resource ids. Each of these asks the
 * external assets loader for the asset that best matches the held Resources and its configuration.
 * Text, string, number, color, dimension and file-descriptor lookups all return null. Drawables go
 * through a cache of weakly held ConstantState objects keyed by id, guarded by synchronizing on
 * the cache itself. Configuration updates and cache resets empty that cache, so later lookups go
 * back to the loader.
 */
package com.zenrivio.plugin.assets;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.zenrivio.plugin.ResourceProvider;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Implements the {@link ResourceProvider} interface for assets loaded from an external source.
 */
public class ExternalResources implements ResourceProvider {

    /**
     * Used both to pick the best asset and to build drawables, so a matched asset and the drawable
     * made from it share one configuration.
     */
    private final Resources resources;
    /**
     * Every non-null lookup in this class resolves ids through this loader, not only drawables.
     */
    private final ExternalAssetsPluginLoader drawableLoader;
    /**
     * Keyed by resource id. Weak references let the collector reclaim a state once no drawable
     * holds it. A collected entry stays in the array until a later getDrawable for that id finds
     * it empty and deletes it.
     */
    private final SparseArray<WeakReference<ConstantState>> drawableCache = new SparseArray<WeakReference<ConstantState>>();
    
    public ExternalResources(Resources resources, ExternalAssetsPluginLoader loader) {
        this.resources = resources;
        this.drawableLoader = loader;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getText(int)
     */
    @Override
	public CharSequence getText(int id) {
        // Not supported.
        return null;
    }
    
	/*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getString(int)
     */
    @Override
	public String getString(int id) {
        // Not supported.
        return null;
    }
	
	/*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getString(int, java.lang.Object[])
     */
    @Override
	public String getString(int id, Object... formatArgs) {
        // Not supported.
        return null;
    }

	/*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getTextArray(int)
     */
    @Override
    public CharSequence[] getTextArray(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getStringArray(int)
     */
    @Override
    public String[] getStringArray(int id) {
        // Not supported.
        return null;
    }   
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getQuantityText(int, int)
     */
    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getQuantityString(int, int)
     */
    @Override
    public String getQuantityString(int id, int quantity) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getQuantityString(int, int, java.lang.Object[])
     */
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getBoolean(int)
     */
    @Override
    public Boolean getBooleanOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getInteger(int)
     */
    @Override
    public Integer getIntegerOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getColor(int)
     */
    @Override
    public Integer getColorOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getColorStateList(int)
     */
    @Override
    public ColorStateList getColorStateList(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getDimension(int)
     */
    @Override
    public Float getDimensionOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getDimensionPixelOffset(int)
     */
    @Override
    public Integer getDimensionPixelOffsetOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getDimensionPixelSize(int)
     */
    @Override
    public Integer getDimensionPixelSizeOrNull(int id) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getFraction(int, int, int)
     */
    @Override
    public Float getFractionOrNull(int id, int base, int pbase) {
        // Not supported.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getDrawable(int)
     */
    @Override
    public Drawable getDrawable(int id) {
        // Check cache first.
        synchronized (drawableCache) {
            // A missing id yields a null reference, so control falls through to the loader below.
            WeakReference<ConstantState> ref = drawableCache.get(id);
            if (ref != null) {
                ConstantState s = ref.get();
                if (s != null) {
                    // Each hit builds a new Drawable from the shared state rather than returning
                    // one instance to every caller.
                    return s.newDrawable(resources);
                } else {
                    // Zap "dead" reference.
                    drawableCache.delete(id);
                }
            }
        }
        
        // The cache lock is released before the loader runs. Two threads that miss on the same id
        // can both load it, and the second put replaces the first entry.
        Drawable d = null;
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        if (res != null) {
            // Only this branch fills the cache, so an id with no matching asset is looked up
            // through the loader again on every call.
            d = res.getDrawable(resources);
            // Register with the cache.
            synchronized (drawableCache) {
                // The state comes from the drawable just built, so the next hit for this id builds
                // drawables with the same shared state.
                drawableCache.put(id, new WeakReference<ConstantState>(d.getConstantState()));
            }
        }
        // Null when the loader finds no asset for the id.
        return d;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getDrawableForDensity(int, int)
     */
    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        Drawable d = null;
        // Matches against the current configuration plus the caller's density instead of the
        // display's. The result never touches the drawable cache, so each call reaches the loader
        // and builds a new drawable.
        ExternalAsset res = drawableLoader.findBestAssetForConfig(id, resources.getConfiguration(), density);
        if (res != null) {
            d = res.getDrawable(resources);
        }
        return d;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getMovie(int)
     */
    @Override
    public Movie getMovie(int id) {
        Movie movie = null;
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        if (res != null) {
            // Movie.decodeStream reads the stream before it is closed below.
            InputStream is = res.openStream();
            movie = Movie.decodeStream(is);
            try {
                // Close failures are swallowed so an already decoded movie is still returned.
                is.close();                
            } catch (Exception e) {
                // Ignored.
            }            
        }
        return movie;
    }


    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getLayout(int)
     */
    @Override
    public XmlResourceParser getLayout(int id) {
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        // A new parser is opened on every call, so separate callers never share a parse position.
        return (res != null  ? res.openXmlParser() : null);        
    }
   
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getAnimation(int)
     */
    @Override
    public XmlResourceParser getAnimation(int id) {
        /* Animations are treated like layouts. */
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        // Uses the same lookup and parser as layouts, with no check on what kind of XML the asset
        // holds.
        return (res != null  ? res.openXmlParser() : null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#getXml(int)
     */
    @Override
    public XmlResourceParser getXml(int id) {
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        // Same path as getLayout and getAnimation, so one id gives the same parser content from
        // any of the three methods.
        return (res != null  ? res.openXmlParser() : null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#openRawResource(int)
     */
    @Override
    public InputStream openRawResource(int id) {
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        // The stream is returned open, and the caller is responsible for closing it.
        return (res != null  ? res.openStream() : null);
    }
   
    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#openRawResource(int, android.util.TypedValue)
     */
    @Override
    public InputStream openRawResource(int id, TypedValue value) {
        // The TypedValue parameter is ignored.
        ExternalAsset res = drawableLoader.findBestAsset(id, this.resources);
        // Resolves the same asset as the one-argument form because the TypedValue is never filled
        // or read.
        return (res != null ? res.openStream() : null);
    }

    /**
     * Currently not supported.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int arg0) {
        // Not supported.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#updateConfiguration(android.content.res.Configuration, android.util.DisplayMetrics)
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The configuration and metrics arguments are not read. Clearing makes the next
        // getDrawable run matching again against whatever configuration the held Resources then
        // reports.
        clearCache();
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.plugin.ResourceProvider#resetCache()
     */
    @Override
    public void resetCache() {
        // Same effect as a configuration update: only the drawable cache is emptied.
        clearCache();
    }
    
    /**
     * Clears the internal resource caches.
     */
    private final void clearCache() {        
        if (drawableCache != null) {
            synchronized (drawableCache) {
                // Clearing under the same lock as getDrawable keeps a lookup from running while
                // the array is being cleared. Drawables already handed out keep their states.
                drawableCache.clear();
            }
        }
    }
    
    
    
}
