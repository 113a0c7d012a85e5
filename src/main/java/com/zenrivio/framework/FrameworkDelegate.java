package com.zenrivio.framework;

import com.zenrivio.inflater.Inflatable;

/**
 * Stand for actual function provider. Each instance can be found via an id,
 * implying with an unique function
 */
public interface FrameworkDelegate extends Inflatable {

	/**
	 * Initialize this delegate: load your configuration or prepare any
	 * delegate-related resource for normal use.<BR>
	 * <BR>
	 * The order of delegate is also its initialization's order. And {@link FrameworkManager}
	 * also will notify other entity that initialization is completed.<BR>
	 * <BR>
	 * 初始化本插件, 为正常使用自身业务准备一些资源:如载入某些配置等<BR>
	 */
	public void onInitialize();

	/**
	 * Get an unique representative string to distinguish itself from another
	 * instance. You must keep this string unique in this delegate category to
	 * be found via {@link FrameworkManager#findDelegate(String)}
	 */
	public String getKey();

	/**
	 * Release some heavy resources or other annoying objects when memory is
	 * low.<BR>
	 * But please do not handle too much work at this method, this method can
	 * arrive at any time. <BR>
	 * <BR>
	 * 释放一些不必要或者难以处理的资源.<BR>
	 * 不要在这里处理太过于复杂, 比较耗时的工作. <BR>
	 */
	public void onLowMemory();

}
