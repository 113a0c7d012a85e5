package com.zenrivio.debug;

/**
 * 调试日志工具
 */
public class DebugLog {
	/**
	 * 启动调试日志
	 */
	public static final String FLAG_KEY_DEBUGLOG_ENABLED = "debuglog_enabled";
	/**
	 * 标识目录
	 */
	public static final String FLAG_DIR_DEBUG = "global.debug";
	/**
	 * 触发GC
	 */
	public static final String PLUGIN_GC = "mfe.debug.gc";
	/**
	 * 导出JVM堆(hprof)
	 */
	public static final String PLUGIN_HPROF_DUMP = "mfe.debug.hprof";
	/**
	 * 导出内存泄露记录
	 */
	public static final String PLUGIN_LEAK_DUMP = "mfe.debug.leak";
	/**
	 * 日志对象
	 */
	private static volatile Logger logger = null;
	
	/**
	 * 设置日志
	 * @param logger
	 */
	public synchronized static void setLogger(Logger logger){
		DebugLog.logger = logger;
	}
	
	/**
	 * 获取日志记录者
	 */
	public synchronized static Logger getLogger(){
		return logger;
	}
	
	/**
	 * 是否记录
	 * @param tag 标签
	 * @param level 记录等级
	 */
	public static boolean isLoggable(String tag, int level){
		Logger logger = getLogger();
		return (logger != null && logger.isLoggable(tag, level));
	}

	/**
	 * 记录verbose日志
	 * @param tag tag
	 * @param msg msg
	 */
	public static void verbose(String tag, String msg){
		Logger logger = getLogger();
		if(logger != null){
			logger.verbose(tag, msg);
		}
	}
	
	/**
	 * 记录debug日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void debug(String tag, String msg){
		Logger logger = getLogger();
		if(logger != null){
			logger.debug(tag, msg);
		}
	}
	
	/**
	 * 记录debug日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void debugThrowable(String tag, String msg, Throwable tr){
		Logger logger = getLogger();
		if(logger != null){
			logger.debugThrowable(tag, msg, tr);
		}
	}
	
	/**
	 * 记录info日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void info(String tag, String msg){
		Logger logger = getLogger();
		if(logger != null){
			logger.info(tag, msg);
		}
	}
	
	/**
	 * 记录info日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void infoThrowable(String tag, String msg, Throwable tr){
		Logger logger = getLogger();
		if(logger != null){
			logger.infoThrowable(tag, msg, tr);
		}
	}
	
	/**
	 * 记录warn日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void warn(String tag, String msg){
		Logger logger = getLogger();
		if(logger != null){
			logger.warn(tag, msg);
		}
	}
	
	/**
	 * 记录warn日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void warnThrowable(String tag, String msg, Throwable tr){
		Logger logger = getLogger();
		if(logger != null){
			logger.warnThrowable(tag, msg, tr);
		}
	}
	
	/**
	 * 记录error日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void error(String tag, String msg){
		Logger logger = getLogger();
		if(logger != null){
			logger.error(tag, msg);
		}
	}
	
	/**
	 * 记录error日志
	 * @param tag タグ
	 * @param msg msg
	 */
	public static void errorThrowable(String tag, String msg, Throwable tr){
		Logger logger = getLogger();
		if(logger != null){
			logger.errorThrowable(tag, msg, tr);
		}
	}

	public static void debug(String tag, String msg, Throwable tr){
		debugThrowable(tag, msg, tr);
	}

	public static void warn(String tag, String msg, Throwable tr){
		warnThrowable(tag, msg, tr);
	}

	public static void error(String tag, String msg, Throwable tr){
		errorThrowable(tag, msg, tr);
	}
}
