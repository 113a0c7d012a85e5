/*
 * Wraps the attributes implementation registered with FrameworkManager under mfe.attributes, so
 * callers always get an Attributes object. The lookup happens once, in the constructor. When
 * nothing is registered, each openAttributes call returns a fresh DummyAttributes that answers
 * with empty keys and the caller's defaults, so a missing implementation never stops the caller.
 */
package com.zenrivio.attributes;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.utils.EmptyArrays;

/**
 * 属性管理器的代理，这个类的主要目的是屏蔽不必要的异常处理，由于属性
 * 的出现是作为“动态”扩展外部配置文件所使用的，所以，一旦出现异常所导
 * 致的数据加载失败不应该阻断逻辑执行。
 */

public final class AttributesManagerDelegate implements AttributesManager {
    
    public AttributesManagerDelegate(Context context) {            
        manager = (AttributesManager) FrameworkManager.getInstance(context)
            .findDelegate("mfe.attributes");
        // A null result is kept in the field and only logged. openAttributes checks it on every
        // call.
        if (null == manager) {
            DebugLog.warn("AttriubtesManagerDelegate", "Implementation not found.");
        }
    }

    /*
     * @see AttributesManager#openAttributes(java.lang.String)
     */
    @Override
    public Attributes openAttributes(String name) {
        if (null != manager) {
            return manager.openAttributes(name);
        }
        if (DebugLog.isLoggable("AttriubtesManagerDelegate", Log.WARN)) {            
            DebugLog.warn("AttriubtesManagerDelegate", "Returng dummy attributes(" + name + ")");
        }
        return new DummyAttributes();
    }

    /**
     * Stateless fallback: getKeys gives an empty array and both getters return defValue unchanged,
     * whatever the key.
     */
    private static class DummyAttributes implements Attributes {
        /**
         * @see Attributes#getKeys()
         */
        @Override
        public String[] getKeys() {
            return EmptyArrays.EMPTY_STRINGS;
        }

        /**
         * @see Attributes#getString(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public String getString(String key, String defValue) {
            return defValue;
        }

        /**
         * @see Attributes#getBoolean(java.lang.String,
         *      boolean)
         */
        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return defValue;
        }
    }
    
    private final AttributesManager manager;
}
