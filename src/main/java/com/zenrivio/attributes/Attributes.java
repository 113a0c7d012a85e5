package com.zenrivio.attributes;

/**
 * 基于Key-Value型的属性数据
 */
 
public interface Attributes {
    
    /**
     * 获取当前Attributes中的所有键值集合
     */
    String[] getKeys();
    
    /**
     * 读取指定键值对应的字符串值
     */
    String getString(String key, String defValue);

    /**
     * 读取指定键值对应的布尔值
     */
    boolean getBoolean(String key, boolean defValue);
}
