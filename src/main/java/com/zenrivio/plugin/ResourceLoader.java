/*
 * Keeps string and string-array tables read from two XML resources, a base set and an override
 * set, and answers lookups from the base tables with the overrides applied in place. load parses
 * both files but skips any file whose root signature equals the one already loaded; refresh always
 * reparses the override file. Overrides are applied by mergeSparse, which swaps values, so the
 * override tables end up holding the replaced base entries and a second application undoes the
 * overlay. Converted String[] arrays are cached, and that cache is cleared whenever the tables
 * change.
 */
package com.zenrivio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.SparseArray;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;

final class ResourceLoader 
{
    /**
     * After loading, these hold the base entries with the overrides already swapped in; lookups
     * read only these two base tables.
     */
    private SparseArray<CharSequence> baseStrings = new SparseArray<CharSequence>();
    private SparseArray<CharSequence[]> baseStringArrays = new SparseArray<CharSequence[]>();
    /**
     * Between merges these hold the displaced base values, or null for keys the override added,
     * rather than the override text itself.
     */
    private SparseArray<CharSequence> overrideStrings = new SparseArray<CharSequence>();
    private SparseArray<CharSequence[]> overrideStringArrays = new SparseArray<CharSequence[]>();
    private final SparseArray<String[]> stringArrayCache = new SparseArray<String[]>();
    /**
     * The root signatures of the loaded files; the filters compare against them so that an
     * unchanged file is not parsed again.
     */
    protected String baseSignature = null;
    protected String overrideSignature = null;
    private final Context appContext;
    private final Resources resources;
    
    private final ResourceStringParser.SignatureFilter baseFilter = new ResourceStringParser.SignatureFilter() {
        @Override
        public boolean matches(String signature) {
            // Matches only when both signatures are non-null and equal, so a file whose root has
            // no signature attribute is always parsed.
            return (null != baseSignature && null != signature && baseSignature.equals(signature));
        }
    };
    
    private final ResourceStringParser.SignatureFilter overrideFilter = new ResourceStringParser.SignatureFilter() {
        @Override
        public boolean matches(String signature) {
            return (null != overrideSignature && null != signature && overrideSignature.equals(signature));
        }
    };
    
    public ResourceLoader(Context context, Resources resources) {
        // Each ResourceStringParser created below receives this application context.
        this.appContext = context.getApplicationContext();
        this.resources = resources;
    }
    
    public void load() {
        boolean haveBase = false;
        ResourceStringParser parser = new ResourceStringParser(appContext);
        XmlResourceParser xmlparser = resources.getXml(R.xml.compressed_strings);
        try {
            // parse returns false when the filter matched, meaning the base file is unchanged.
            haveBase = parser.parse(xmlparser, baseFilter);
        } catch (Exception e) {
            DebugLog.warnThrowable("CompressedStrings", "load base strings", e);
            // A parse failure still counts as new base data, so whatever the parser collected
            // before the exception replaces the current base tables.
            haveBase = true;
        }
        xmlparser.close();
        
        // Starts true, so an exception while parsing the overlay leaves it true and the partly
        // filled override tables are applied.
        boolean haveOverlay = true;
        ResourceStringParser overlayParser = new ResourceStringParser(appContext);
        xmlparser = resources.getXml(R.xml.string_overrides);
        try {
            haveOverlay = overlayParser.parse(xmlparser, overrideFilter);
        } catch (Exception e) {
            DebugLog.warnThrowable("CompressedStrings", "load overlay strings", e);
        }
        xmlparser.close();

        // When neither file changed, the tables and the array cache stay as they are.
        if (haveBase || haveOverlay) {
            // Undo the current overlay before replacing only one of the two sets
            if (! (haveBase && haveOverlay)) {
                mergeSparse(baseStrings, overrideStrings);
                mergeSparse(baseStringArrays, overrideStringArrays);
            }
            
            // When both files changed, the old base and old override tables are both discarded,
            // which is why the undo above is skipped in that case.
            if (haveBase) {
                baseSignature = parser.getSignature();
                baseStrings = parser.getStrings();
                baseStringArrays = parser.getStringArrays();
            }
            
            if (haveOverlay) {
                overrideSignature = overlayParser.getSignature();
                overrideStrings = overlayParser.getStrings();
                overrideStringArrays = overlayParser.getStringArrays();
            }
            
            // Applies the current overrides to the current base and leaves the displaced base
            // values in the override tables for the next undo.
            mergeSparse(baseStrings, overrideStrings);
            mergeSparse(baseStringArrays, overrideStringArrays);
            // Cached String[] conversions may come from replaced arrays, so they are dropped.
            stringArrayCache.clear();
        }
    }
    
    public void refresh() {
        ResourceStringParser parser = new ResourceStringParser(appContext);
        XmlResourceParser xmlparser = resources.getXml(R.xml.string_overrides);
        try {
            // A null filter means the override file is parsed even when its signature is
            // unchanged.
            parser.parse(xmlparser, null);
        } catch (Exception e) {
            DebugLog.warnThrowable("CompressedStrings", "onAssetsChanged()", e);
        }
        xmlparser.close();
        
        // Undoes the current overlay before the override tables are replaced, so the base returns
        // to its plain values first.
        mergeSparse(baseStrings, overrideStrings);
        mergeSparse(baseStringArrays, overrideStringArrays);
        
        overrideSignature = parser.getSignature();
        overrideStrings = parser.getStrings();
        overrideStringArrays = parser.getStringArrays();
        
        mergeSparse(baseStrings, overrideStrings);
        mergeSparse(baseStringArrays, overrideStringArrays);
        stringArrayCache.clear();
    }
    
    public void invalidate() {
        // Drops only the converted arrays; the parsed tables are kept.
        stringArrayCache.clear();
    }
    
    /**
     * Each lookup first loads both string files; load() parses a file again only when its
     * signature differs from the loaded one.
     */
    public CharSequence loadText(int id) {
        load();
        return getText(id);
    }
    
    public CharSequence[] loadTextArray(int id) {
        load();
        return getTextArray(id);
    }
    
    public String[] loadStringArray(int id) {
        load();
        return getStringArray(id);
    }
    
    public CharSequence getText(int id) {
        // No parsing happens here; the result is null for ids that neither file defined.
        return baseStrings.get(id);
    }
    
    public CharSequence[] getTextArray(int id) {
        return baseStringArrays.get(id);
    }
    
    public String[] getStringArray(int id) {
        // Each id's array is converted once and reused until load, refresh or invalidate clears
        // the cache, so callers share the same array instance.
        String[] retval = stringArrayCache.get(id);
        if (null == retval) {
            final CharSequence[] raw = baseStringArrays.get(id);
            if (null != raw) {
                retval = new String[raw.length];
                int ix = 0;
                for (CharSequence element : raw) {
                    // Each element is flattened with toString, so styling from html items is lost
                    // in this form.
                    retval[ix++] = element.toString();
                }
                stringArrayCache.put(id, retval);
            }
        }
        return retval;
    }
    
    // Applies overlay onto base and keeps the replaced base values in overlay,
    // so a second call with the same arrays restores the original base.
    @SuppressLint("NewApi")
    private static <E> void mergeSparse(SparseArray<E> base, SparseArray<E> overlay) {
        // Example: base {1:a, 2:b} with overlay {2:B, 3:C} becomes base {1:a, 2:B, 3:C} and
        // overlay {2:b, 3:null}. The next call finds key 3 in base with a null overlay value, so
        // it removes it, and it swaps b back. That restores base {1:a, 2:b} and leaves overlay
        // {2:B, 3:C}.
        for (int ix = overlay.size() - 1; ix >= 0; --ix) {
            final int key = overlay.keyAt(ix);
            final E obj = overlay.valueAt(ix);
            final int jx = base.indexOfKey(key);
            if (jx >= 0) {
                // The base value moves into the overlay before the base slot is overwritten or
                // removed.
                overlay.setValueAt(ix, base.valueAt(jx));
                if (null != obj) {
                    base.setValueAt(jx,  obj);
                } else {
                    // removeAt needs API level 11, so older releases remove by key instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        base.removeAt(jx);
                    } else {
                        base.delete(key);
                    }
                }
            } else {
                // A null in the overlay marks a key that base lacked, so the reverse pass deletes
                // that key.
                overlay.setValueAt(ix, null);
                base.put(key, obj);
            }
        }
    }
}
