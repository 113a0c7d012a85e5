/*
 * Supplies receiver declarations by parsing, with ManifestParser, the XML resource named in this
 * object's own inflation attributes. The resource id is read once in the constructor, and the
 * resource is parsed again on every getReceiverDeclarations call.
 */
package com.zenrivio.sequentialevent;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;

import java.util.Collections;
import java.util.List;

/**
 * This class implements an agent that loads broadcast receiver declarations from the XML
 * resource given by the 'file' attribute.
 */
public final class ManifestRegistrationAgent implements Inflatable, ReceiverDeclarationSource {
    private final Context appContext;
    private int resourceId = 0;

    public ManifestRegistrationAgent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
        // If the file attribute is absent, the id stays 0.
        resourceId = attrs.getAttributeResourceValue(null, "file", resourceId);
    }

    @Override
    public List<ReceiverDeclaration> getReceiverDeclarations() {
        List<ReceiverDeclaration> list;
        
        try {
            ManifestParser parser = new ManifestParser(appContext);
            list = parser.loadReceiverDeclarations(resourceId);
        } catch (Exception e) {
            DebugLog.warnThrowable(_TAG, "getReceiverDeclarations()", e);
            // Any failure, including a missing or malformed resource, yields an empty immutable
            // list, so callers simply iterate over nothing.
            list = Collections.emptyList();
        }
        
        return list;
    }
    
    private static final String _TAG = "ManifestRegistrationAgent";
}
