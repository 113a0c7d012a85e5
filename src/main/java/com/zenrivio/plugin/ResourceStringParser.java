/*
 * Reads a resources XML document of string, string-array and item elements into two sparse tables
 * keyed by resolved resource ids. parse first finds the root element and records its signature
 * attribute; it stops with false if the caller's filter matches that signature. Otherwise it
 * streams events into a ValueBuilder and returns true at the closing root tag. ValueBuilder tracks
 * whether it is building a plain string or an array: each string is stored when its element ends,
 * and each array when its own closing tag arrives. Any other element, a root not named resources,
 * or a document that ends early throws.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ResourceStringParser 
{
    /**
     * Turns XML names into ids, using type "string" for strings and "array" for arrays.
     */
    protected final ResourceIdCache resolver;
    protected final SparseArray<CharSequence> strings = new SparseArray<CharSequence>();
    protected final SparseArray<CharSequence[]> stringArrays = new SparseArray<CharSequence[]>();
    /**
     * Stays null until parse sees a root element, and remains null when that root has no signature
     * attribute.
     */
    private String signature = null;
    
    public ResourceStringParser(Context context) {
        this.resolver = new ResourceIdCache(context);
    }
    
    public SparseArray<CharSequence> getStrings() {
        return strings;
    }
    
    public SparseArray<CharSequence[]> getStringArrays() {
        return stringArrays;
    }
    
    public String getSignature() {
        return signature;
    }
    
    public boolean parse(XmlPullParser parser, SignatureFilter filter) throws IOException, XmlPullParserException {
        boolean retval = true;
        // attrs is a view on the parser's current element, so its values must be read while that
        // start tag is the current event.
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int event = parser.getEventType();
        // Skip to the root element and stop early if its signature is already loaded
        while (XmlPullParser.END_DOCUMENT != event) {
            if (XmlPullParser.START_TAG != event) {
                event = parser.next();
                continue;
            }
            final String tag = parser.getName();
            if (! tag.equals("resources")) {
                throw new RuntimeException("Expecting resources, got " + tag);
            }
            signature = attrs.getAttributeValue(null, "signature");
            if (null != filter && filter.matches(signature)) {
                // false tells the caller that nothing was parsed and the tables are still empty.
                return false;
            }
            // Moves past the root tag. If the document had no start tag, event is already
            // END_DOCUMENT here and the loop below throws.
            event = parser.next();
            break;
        }
        
        final ValueBuilder builder = new ValueBuilder();
        boolean done = false;
        while (! done) {
            switch (event) {
            default:
                break;
                
            case XmlPullParser.START_TAG:
                final String tag = parser.getName();
                if (tag.equals("string")) {
                    builder.startString(attrs);
                } else if (tag.equals("item")) {
                    builder.startItem(attrs);
                } else if (tag.equals("string-array")) {
                    builder.startArray(attrs);
                } else {
                    throw new RuntimeException("Unexpected tag, got " + tag);
                }
                break;

            case XmlPullParser.TEXT:
                builder.appendText(parser.getText());
                break;

            case XmlPullParser.END_TAG:
                // Every other closing tag, including string-array, ends a value in the builder.
                if (parser.getName().equals("resources")) {
                    done = true;
                } else {
                    builder.finish();
                }
                break;
                
            case XmlPullParser.END_DOCUMENT:
                // Reaching the end of the document before resources closes means the document was
                // cut short.
                throw new RuntimeException("Unexpected end of document");
            }
            event = parser.next();
        }
        return retval;
    }
    
    public static interface SignatureFilter {
        public boolean matches(String signature);
    }
    
    private class ValueBuilder {
        private boolean html;
        /**
         * Carries the id from a string or string-array start tag until its value is stored.
         */
        private int resourceId;
        private StringBuffer text = new StringBuffer(1024);
        /**
         * True after startArray and between items. finish uses it to tell the array's own closing
         * tag from the closing tag of an item.
         */
        private boolean itemPending;
        /**
         * Null while a plain string is being built; otherwise it collects the current array's
         * items.
         */
        private ArrayList<CharSequence> items;
        
        public void startString(AttributeSet attrs) {
            final String name = attrs.getAttributeValue(null, "name");
            resourceId = resolver.getResourceId(name, "string");
            html = attrs.getAttributeBooleanValue(null, "html", false);
            // Discards text, such as whitespace, that was gathered before this element.
            text.setLength(0);
            items = null;
        }
        
        public void startArray(AttributeSet attrs) {
            final String name = attrs.getAttributeValue(null, "name");
            resourceId = resolver.getResourceId(name, "array");
            items = new ArrayList<CharSequence>();
            itemPending = true;
        }
        
        public void startItem(AttributeSet attrs) {
            html = attrs.getAttributeBooleanValue(null, "html", false);
            text.setLength(0);
            itemPending = false;
        }
        
        public void appendText(String str) {
            text.append(str);
        }
        
        @SuppressWarnings("deprecation")
        public void finish() {
            // Example: a string-array named a with items x and y runs startArray, startItem,
            // finish (adds x), startItem, finish (adds y), then finish with itemPending true,
            // which stores [x, y]. Whitespace after the last item is appended to text but ignored.
            if (null == items) {
                // Values marked html="true" are parsed with Html.fromHtml into styled text; other
                // values are stored as plain strings.
                strings.put(resourceId, html ? Html.fromHtml(text.toString()) : text.toString());
            } else if (itemPending) {
                stringArrays.put(resourceId, items.toArray(new CharSequence[items.size()]));
            } else {
                items.add(html ? Html.fromHtml(text.toString()) : text.toString());
                itemPending = true;
            }            
        }
    }
}
