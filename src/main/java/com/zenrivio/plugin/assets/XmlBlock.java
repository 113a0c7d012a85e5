package com.zenrivio.plugin.assets;

import android.content.res.XmlResourceParser;

import com.zenrivio.debug.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection proxy for the hidden android.content.res.XmlBlock class.
 */
final class XmlBlock {

    /**
     * Resolved once, when the class loads. If the lookup fails, both stay null. Every later use
     * then throws inside its try block, and the failure is only logged.
     */
    private static Constructor<?> xmlBlockConstructor = null;
    private static Method newParserMethod = null;
    
    static {
        // Fetch the hidden constructor and method via reflection.
        try {
             Class<?> cls = Class.forName("android.content.res.XmlBlock");
             
             newParserMethod = cls.getDeclaredMethod("newParser");
             xmlBlockConstructor = cls.getDeclaredConstructor(new Class[] { byte[].class });
        } catch (Exception e) {
             DebugLog.warnThrowable("XmlBlockProxy", "Loading XmlBlock methods", e);
        }
     }    
    
    private Object block = null;
    
    /**
     * Constructor
     */
    public XmlBlock(byte[] data) {
        try {
            // On any failure block stays null, and newParser then returns null.
            block = xmlBlockConstructor.newInstance(new Object[] { data });
        } catch (Exception e) {
            DebugLog.warnThrowable("XmlBlockProxy", "XmlBlockProxy()", e);
        }
    }
    
    /**
     * Create a new parser for the block
     * @return XmlResourceParser a new parser for resources inside this block
     */
    public XmlResourceParser newParser() {
        XmlResourceParser parser = null;
        
        try {
            // Returns null if the reflective call fails for any reason, including a missing method
            // or block.
            parser = (XmlResourceParser)newParserMethod.invoke(block);
        } catch (Exception e) {
            DebugLog.warnThrowable("XmlBlockProxy", "newParser()", e);
        } 

        return parser;
    }        
    
}
