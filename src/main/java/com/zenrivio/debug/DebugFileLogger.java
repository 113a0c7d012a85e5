package com.zenrivio.debug;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 调试文件记录器 
 */
public class DebugFileLogger extends FileLogger {
	private static volatile boolean debugEnabled = false;
	
	/**
	 * 设定是否开启调试
	 * @param enabled 是否调试
	 */
	public static void setDebugEnabled(Context context, boolean enabled){
		debugEnabled = enabled | DebugFlags.isFlagEnabled(context, DebugLog.FLAG_KEY_DEBUGLOG_ENABLED, false);
		LeakTracer.setEnabled(debugEnabled);
		Analyzer.setEnabled(debugEnabled);
	}
	
	/**
	 * 构建一个调试文件记录器 
	 */
	public DebugFileLogger(Context context){
		super(logDirectory(context), "log", 10);
		setDebugEnabled(context, false);
	}
	
	/**
	 * 根据日志等级，确定是否记录该日志
	 */
	@Override
	public boolean isLoggable(String tag, int level){
		return debugEnabled || Log.ASSERT <= level;
	}
	
	/**
	 * 记录日志到文件
	 */
	@Override
	protected void write(int level, String tag, String msg, Throwable tr){
		if(debugEnabled || Log.ASSERT <= level){
			Log.println(level, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
			super.write(level, tag, msg, tr);
		}
	}

	/**
	 * 日志目录
	 */
	private static final String logDirectory(Context context){
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory());
		builder.append(File.separatorChar);
		builder.append(context.getPackageName());
		return builder.toString();
	}
}
