/*
 * Turns an XML resource that declares broadcast ports, their receivers and each receiver's intent
 * filters into a flat list of ReceiverDeclaration entries. Inflation builds a small tree: a
 * ManifestNode root holds PortNode items, each PortNode holds ReceiverNode items, and each
 * ReceiverNode holds IntentFilter objects. NodeFactory creates these items by tag name, and
 * createItem decides whether an item's children go through the inflater or through
 * IntentFilter.readFromXml. After inflation the tree is walked from the top down, class names are
 * resolved through the context's class loader, and each port, receiver and filter combination
 * becomes one declaration.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.XmlInflater;
import com.zenrivio.inflater.XmlInflater.InflateListener;
import com.zenrivio.inflater.XmlInflater.ItemFactory;
import com.zenrivio.sequentialevent.ReceiverDeclarationSource.ReceiverDeclaration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class implements a parser to parse static declaration of Broadcast receivers. 
 */
/*package*/ final class ManifestParser extends XmlInflater<Object, InflateListener<Object>> {
    public ManifestParser(Context context) {
        super(context, new NodeFactory());
    }

    /**
     * A fresh root is built on each call, so repeated loads share no state. Declarations are
     * appended port by port, then receiver by receiver, then filter by filter. The declared
     * exceptions come from inflation, while class resolution errors are caught inside the nodes,
     * logged, and drop only the affected entries.
     */
    public List<ReceiverDeclaration> loadReceiverDeclarations(int resourceId) throws IOException,
            ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        List<ReceiverDeclaration> list = new LinkedList<ReceiverDeclaration>();
        
        ManifestNode root = new ManifestNode();
        // root is the parent of the top-level elements; its addChild keeps only PortNode items.
        inflate(resourceId, root, true);
        // Classes are resolved only after the whole tree is built, so a class that fails to load
        // cannot stop later elements from being inflated.
        root.collectDeclarations(getContext(), list);
        
        return list;
    }
    
    /**
     * Called for each XML element. An IntentFilter reads its own element body through readFromXml,
     * so its action, category and data children never reach NodeFactory. Every other item goes
     * through parseChildren as the parent of its children.
     */
    @Override
    protected Object createItem(XmlPullParser parser, AttributeSet attrs)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        Object item = createItemFromTag(parser, parser.getName(), attrs);
        
        // Route 'intent-filter' nodes to 'IntentFilter.readFromXml()' to parse them.
        if (item instanceof IntentFilter) {
            ((IntentFilter) item).readFromXml(parser);
        } else {
            parseChildren(parser, item, attrs);
        }
        
        return item;        
    }

    //
    // ItemFactory for the receiver declaration file
    //
    private static final class NodeFactory implements ItemFactory<Object> {
        @Override
        public Object create(String name, Context context, AttributeSet attrs) {
            // Maps a tag name to a new item; any tag other than intent-filter, receiver or port
            // yields null.
            Object item = null;
            
            if ("intent-filter".equals(name)) {
                IntentFilter filter = new IntentFilter();
                item = filter;
                // The priority attribute defaults to 0 when it is absent.
                // BroadcastSubscriber.getPriority later reads this value back to order the
                // subscribers within a port.
                filter.setPriority(attrs.getAttributeIntValue(null, "priority", 0));
            } else if ("receiver".equals(name)) {
                item = new ReceiverNode(attrs);
            } else if ("port".equals(name)) {
                item = new PortNode(attrs);
            }
            
            return item;
        }
    }
    
    /**
     * Holds the raw name attribute of the element, which is null when the attribute is missing.
     */
    private static class NamedNode {
        public NamedNode(AttributeSet attrs) {
            name = attrs.getAttributeValue(null, "name");
        }
        
        /**
         * Loads the named class through the context's class loader. The cast is unchecked at
         * runtime, and ClassNotFoundException propagates to the collectDeclarations caller, which
         * logs it.
         */
        public Class<? extends BroadcastReceiver> resolveReceiverClass(Context context)
                throws ClassNotFoundException {
            Class<? extends BroadcastReceiver> clazz = (Class<? extends BroadcastReceiver>)
                    context.getClassLoader().loadClass(name);
            return clazz;
        }
        
        protected final String name;        
    }

    /**
     * The 'port' element starts a broadcast port component.
     * Without a name, {@link SequentialBroadcastPort} is used.
     */
    private static class PortNode extends NamedNode implements InflateListener<Object> {
        private final List<ReceiverNode> receivers = new LinkedList<ReceiverNode>();
        
        public PortNode(AttributeSet attrs) {
            super(attrs);
        }
        
        /**
         * The port class is resolved once and shared by all of this port's receivers. If that
         * resolution throws, every receiver of the port is skipped, whereas a receiver that fails
         * is caught inside ReceiverNode and does not stop its siblings.
         */
        public void collectDeclarations(Context context, List<ReceiverDeclaration> list) {
            try {
                Class<? extends BroadcastReceiver> portClass = resolveReceiverClass(context);
                for (ReceiverNode receiver : receivers) {
                    receiver.collectDeclarations(context, portClass, list);
                }
            } catch (Exception e) {
                DebugLog.warnThrowable(_TAG, "PortNode.getReceiverDeclarations()", e);
            }
        }

        @Override
        public void addChild(Object item) {
            // Only ReceiverNode children are kept; anything else, such as an intent-filter placed
            // directly under a port, is logged at warn level and dropped.
            if (item instanceof ReceiverNode) {
                receivers.add((ReceiverNode) item);
            } else if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                DebugLog.warn(_TAG, "PortNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onChildrenDone() {
        }

        @Override
        public Class<? extends BroadcastReceiver> resolveReceiverClass(Context context)
                throws ClassNotFoundException {
            // A port element without a name attribute maps to SequentialBroadcastPort, so a
            // declaration does not have to name a port class.
            return name == null ? SequentialBroadcastPort.class : super.resolveReceiverClass(context);
        }
    }

    /**
     * This node represents the 'receiver' element.
     */
    private static class ReceiverNode extends NamedNode implements InflateListener<Object> {
        private final List<IntentFilter> filters = new LinkedList<IntentFilter>();
        
        public ReceiverNode(AttributeSet attrs) {
            super(attrs);
        }
        
        /**
         * Emits one declaration per filter, each with the same port and receiver class. For
         * example, a receiver with two intent-filter elements yields two declarations. With no
         * filters it emits a single declaration whose filter is null, and
         * BroadcastSubscriber.matches treats a null filter as matching every intent.
         */
        public void collectDeclarations(Context context,
                Class<? extends BroadcastReceiver> portClass, List<ReceiverDeclaration> list) {
            try {
                Class<? extends BroadcastReceiver> receiverClass = resolveReceiverClass(context);

                if (filters.isEmpty()) {
                    list.add(new ReceiverDeclaration(portClass, receiverClass, null));
                } else {
                    for (IntentFilter filter : filters) {
                        list.add(new ReceiverDeclaration(portClass, receiverClass, filter));
                    }
                }
            } catch (Exception e) {
                // Only this receiver's entries are lost; the port's loop goes on with the next
                // receiver.
                DebugLog.warnThrowable(_TAG, "ReceiverNode.getReceiverDeclarations()", e);
            }
        }

        @Override
        public void addChild(Object item) {
            // Only IntentFilter children are kept; other children are logged and dropped.
            if (item instanceof IntentFilter) {
                filters.add((IntentFilter) item);
            } else if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                DebugLog.warn(_TAG, "ReceiverNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onChildrenDone() {
        }
    }

    /**
     * This class is the root node that collects the declared ports.
     */
    private static class ManifestNode implements InflateListener<Object> {
        private final List<PortNode> ports = new LinkedList<PortNode>();
        
        public void collectDeclarations(Context context, List<ReceiverDeclaration> list) {
            for (PortNode port : ports) {
                port.collectDeclarations(context, list);
            }
        }

        @Override
        public void addChild(Object item) {
            // Only PortNode items count as top-level entries; receivers or filters placed outside
            // a port are logged and ignored.
            if (item instanceof PortNode) {
                ports.add((PortNode) item);
            } else if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                DebugLog.warn(_TAG, "ManifestNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onChildrenDone() {
        }        
    }
    
    private static final String _TAG = "ManifestParser";
}
