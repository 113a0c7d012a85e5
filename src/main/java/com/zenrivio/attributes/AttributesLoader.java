package com.zenrivio.attributes;

import android.content.Context;

import com.zenrivio.inflater.Inflatable;

/**
 * 定义一个数据加载器的行为，为多样化的数据来源预留扩展空间
 */

public interface AttributesLoader extends Inflatable {
    
    /**
     * 指定的Context来装载数据
     */
    void load(Context context);
}
