package com.zenrivio.attributes;

/**
 * 定义属性管理器的基本行为
 */

public interface AttributesManager {
    
    /**
     * 打开指定名字的属性集合
     * @param name 指定属性集合的名字
     * @return 与指定属性集合关联的<code>Attributes</code>接口
     */
    Attributes openAttributes(String name);
}
