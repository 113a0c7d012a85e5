package com.zenrivio.inflater;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.zenrivio.debug.DebugLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for instantiating objects from a configuration XML file.
 * <p>
 * In the XML file, each node should have a tag name mapping to the
 * class name of the object to be inflated.
 *
 * @param <T> The type of the object to be instantiated.
 */
public class XmlInflater<T, P extends XmlInflater.InflateListener<T>> {
    /**
     * An interface for listening to object instantiation and parsing events.
     * This is useful if the object being inflated needs to have items put 
     * into it that come from the remaining XML nodes to be parsed.
     */
    public interface InflateListener<T> {
        /**
         * This function is called for all XML nodes except the node of the object
         * whose class was passed to the XmlInflater.inflate method.
         *
         * @param item The object constructed from a particular node.
         */
        public void addChild(T item);
        
        /**
         * This function is called after all child nodes of this object
         * have been parsed. It should be used to perform any last bits of
         * processing needed to set up the object for proper operation.
         */
        public void onChildrenDone();
    }
    
    public interface ItemFactory<T> {
        /**
         * Class to provide the ability to create custom objects
         * for the supplied node and attributes.
         * @param node The node representing the object to create.
         * @param context The context to be used to reference resources.
         * @param attrs The attributes associated with the node.
         * @return An object.  Can be null.
         */
        public T create(String node, Context context, AttributeSet attrs);
    }

    /**
     * Every inflatable class needs a public constructor taking exactly (Context, AttributeSet).
     */
    private final static Class<?>[] CONSTRUCTOR_SIGNATURE =
        new Class<?>[] { Context.class, AttributeSet.class };
    
    /**
     * Keyed by the tag name as written, not the prefixed class name; the map is not synchronized,
     * so one inflater should not be shared across threads.
     */
    private final HashMap<String, Constructor<?>> constructorCache =                 
        new HashMap<String, Constructor<?>>();
    private final Context context;

    private String packagePrefix;

    private ItemFactory<T> factory;


    {
        try {
            // Maps the bare tag "group" to InflatableGroup so it resolves without a package
            // prefix; a lookup failure is ignored and the tag then goes through class loading
            // instead.
            constructorCache.put("group",
                    InflatableGroup.class.getConstructor(CONSTRUCTOR_SIGNATURE));
        } catch (Exception exc) {
        }
    }

    public XmlInflater(Context context) {
        this(context, null, null);
    }
    
    public XmlInflater(Context context, ItemFactory<T> factory) {
        this(context, null, factory);
    }
    
    public XmlInflater(Context context, String packagePrefix, ItemFactory<T> factory) {
        this.context = context;
        this.packagePrefix = packagePrefix;
        this.factory = factory;
    }

    public void setFactory(ItemFactory<T> factory) {
        this.factory = factory;
    }
    
    /**
     * Get the context.
     * @return The context.
     */
    public Context getContext() {
        return context;
    }
    
    /**
     * Inflate an object from an XML resource. This convenience method wraps the {@link
     * XmlPullParser} returned by
     * {@link android.content.res.Resources#getXml(int)} with a call to
     * {@link #inflate(XmlPullParser, InflateListener, boolean, String...)}
     * passing it the {@link InflateListener} passed into this method.
     *
     * @param resource The XML file to parse.
     * @param listener Use the given listener for reporting inflate events
     *        related to the object being inflated.
     * @param attachToRoot Whether the children of the selected node are added
     *        directly to the listener instead of inflating the node itself.
     * @param items The tag names leading to the node to inflate; empty for the root node.
     * @return The listener if one was given, otherwise the inflated object.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws InflateException
     */
    public T inflate(int resource,
            P listener, boolean attachToRoot, String... items)
            throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException, XmlPullParserException {

        // The parser is closed in the finally block even when inflation throws.
        XmlResourceParser parser = getContext().getResources().getXml(resource);
        try {
            return inflate(parser, listener, attachToRoot, items);
        } finally {
            parser.close();
        }
    }
    
    public T inflate(XmlPullParser parser,
            P listener, boolean attachToRoot, String... items) throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException, XmlPullParserException {
        // Unchecked cast: with a listener, the listener itself is returned; with none, result is
        // later replaced by the created object.
        T result = (T) listener;
        T temp = null;
        
        // Depth of the next node to match in the item path.
        int depth = 1;
        int type;
        
        String name = null;
        
        // Fish out the object name hierarchy for the selected object.
        while (true) {
            type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                // If the path never matches, the listener (or null) comes back without any object
                // being created.
                return result;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            int nodeDepth = parser.getDepth();
            // Nodes below the current match level are skipped without checking their names.
            if (nodeDepth > depth) {
                continue;
            }
            // Leaving a matched subtree drops the expected level back, so a later sibling can
            // still match.
            if (nodeDepth < depth) {
                depth = nodeDepth;
            }
            name = parser.getName();
            // With an empty path the first start tag is taken as the root.
            if (items.length != 0
                    && !name.equals(items[depth - 1])) {
                continue;
            }
            depth += 1;
            // Stops on the start tag of the last path element; the parser stays positioned there
            // for the attribute and child reading below.
            if (depth > items.length)
                break;
        }

        final AttributeSet attrs = Xml.asAttributeSet(parser);

        // With attachToRoot or a merge tag the node itself is not instantiated; its children go
        // straight to the listener, which must therefore be non-null.
        if (!attachToRoot && !("merge".equals(name))) {
            temp = createItemFromTag(parser, name, attrs);
            if (listener != null) {
                listener.addChild(temp);
            } else {
                result = temp;
            }
        } else if (listener == null) {
            throw new InflateException("<merge /> can be used only with a valid root");
        }

        // The created object, or the listener when none was created, must implement
        // InflateListener whenever this node has child tags, since each child is cast to it.
        parseChildren(parser, temp != null ? temp : result, attrs);
        return result;
    }
    
    /**
     * Walks the children of the current node, passing each inflated child
     * to the given node, which then has to be an {@link InflateListener}.
     * @param parser Parser to read XML file.
     * @param node The object receiving the children of the current node.
     * @param attrs Attributes on current node.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws NoSuchMethodException 
     * @throws InvocationTargetException 
     * @throws InstantiationException 
     * @throws IllegalAccessException 
     * @throws ClassNotFoundException 
     */
    protected final void parseChildren(XmlPullParser parser,
            T node, AttributeSet attrs)
                    throws IOException,
                    ClassNotFoundException, IllegalAccessException,
                    InstantiationException, NoSuchMethodException,
                    InvocationTargetException, XmlPullParserException {
        // Depth of the parent tag; the loop ends on its own end tag, or at end of document if the
        // XML is cut short.
        final int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                   || parser.getDepth() > depth)) {
            if (type == XmlPullParser.START_TAG) {
                // Cast is unchecked here; a node type that is not a listener fails only when a
                // child tag actually appears.
                InflateListener<T> listener = (InflateListener<T>)node;
                listener.addChild(createItem(parser, attrs));
            }
        }
        
        // Called once all children are added, and skipped for objects that are not listeners.
        if (node instanceof XmlInflater.InflateListener<?>) {
            ((InflateListener<?>)node).onChildrenDone();
        }
    }
    
    /**
     * Instantiate and set up a new object from the data found in the XML node.
     * @param parser Parser to read XML file.
     * @param attrs Attributes on current node.
     * @return The new object instantiated.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws NoSuchMethodException 
     * @throws InvocationTargetException 
     * @throws InstantiationException 
     * @throws IllegalAccessException 
     * @throws ClassNotFoundException 
     */
    protected T createItem(XmlPullParser parser, AttributeSet attrs)
            throws IOException,
          ClassNotFoundException, IllegalAccessException,
          InstantiationException, NoSuchMethodException,
          InvocationTargetException, XmlPullParserException {
      // Recurses, so the whole subtree of this tag is built before it is returned to its parent.
      T child = createItemFromTag(parser, parser.getName(), attrs);
      parseChildren(parser, child, attrs);
      return child;
    }
    
    
    /**
     * Constructs and initializes the requested object.
     * @param name The string representing the class of the node.
     * @param attrs The attributes associated with this object.
     * @return The object constructed.
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    protected final T createItemFromTag(XmlPullParser parser, String name, AttributeSet attrs)
            throws ClassNotFoundException, IllegalAccessException,
                InstantiationException, NoSuchMethodException,
                InvocationTargetException  
    {
        try {
            T item = null;

            // A factory gets first choice; returning null falls back to reflective creation by tag
            // name.
            if (factory != null)
                item = factory.create(name, context, attrs);
            if (item == null) {
                // Names with no dot get packagePrefix prepended; dotted names are treated as full
                // class names.
                if (-1 == name.indexOf('.'))
                    item = createItemByName(name, packagePrefix, attrs);
                else
                    item = createItemByName(name, null, attrs);
            }
            
            return item;
        }
        catch (Exception e) {
            if (DebugLog.isLoggable("Inflater", Log.WARN)) {
                DebugLog.warnThrowable("Inflater",
                        "createItemFromTag(" + name + ")", e);
            }
            // The exception is only logged and rethrown, so callers still see the original
            // failure.
            throw e;
        }
    }
    

    @SuppressWarnings("unchecked")
    private final T createItemByName(String name, String prefix, AttributeSet attrs)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {

        Constructor<T> constructor = (Constructor<T>) constructorCache.get(name);
            
        if (constructor == null) {
            // Class not found in the cache, see if it's real, and try to add it
            Class<T> clazz = (Class<T>) context.getClassLoader().loadClass(
                    prefix != null ? (prefix + name) : name);
            // Throws NoSuchMethodException if the class lacks the (Context, AttributeSet)
            // constructor; nothing is cached in that case, so the lookup repeats on the next use.
            constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
            constructorCache.put(name, constructor);
        }

        Object[] args = {context, attrs};
        return constructor.newInstance(args);
    }
}
