package com.zenrivio.debug;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.RunnableFuture;

/**
 * 分析器 
 * 
 */
public class Analyzer {
	
	/** 
	 * 是否开启分析  
	 * */
	private static boolean enabled = false;
	
	/**
	 * 设置分析器是否可用
	 * @param enabled 是否开启分析
	 */
	public static void setEnabled(boolean enabled){
		Analyzer.enabled = enabled;
	}
	
	/**
	 * 开始侦听线程
	 * @param label 标签
	 */
	public static long beginTrace(String label){
		long span = 0;
		if(enabled){
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", threadLabel(label) + " [start]");
			}
			span = SystemClock.currentThreadTimeMillis();
		}
		return span;
	}
	
	/**
	 * 结束侦听线程
	 * @param label 标签
	 * @param span beginTrace返回的起始时间
	 */
	public static void endTrace(String label, long span){
		if(enabled){
			span = SystemClock.currentThreadTimeMillis() - span;
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", threadLabel(label) + " [end] spanned: " + span);
			}
		}
	}
	
	/**
	 * 开始侦听线程
	 * @param message 消息
	 */
	public static long beginTrace(Message message){
		long span = 0;
		if(enabled){
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", messageLabel(message) + " [start]");
			}
			span = SystemClock.currentThreadTimeMillis();
		}
		return span;
	}
	
	/**
	 * 结束侦听线程
	 * @param message 消息
	 * @param span beginTrace返回的起始时间
	 */
	public static void endTrace(Message message, long span){
		if(enabled){
			span = SystemClock.currentThreadTimeMillis() - span;
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", messageLabel(message) + " [end] spanned: " + span);
			}
		}
	}
	
	/**
	 * 开始侦听线程
	 * @param future 任务
	 */
	public static <T> long beginTrace(RunnableFuture<T> future){
		long span = 0;
		if(enabled){
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", threadLabel(future.toString()) + " [start]");
			}
			span = SystemClock.currentThreadTimeMillis();
		}
		return span;
	}
	
	/**
	 * 结束侦听线程
	 * @param future 任务
	 * @param span beginTrace返回的起始时间
	 */
	public static <T>void endTrace(RunnableFuture<T> future, long span){
		if(enabled){
			span = SystemClock.currentThreadTimeMillis() - span;
			if(DebugLog.isLoggable("Analyzer", Log.DEBUG)){
				DebugLog.debug("Analyzer", threadLabel(future.toString()) + " [end] spanned: " + span);
			}
		}
	}
	
	/**
	 * 获取线程标签
	 */
	private static String threadLabel(String label){
		return Thread.currentThread().getName() + " :: " + label;
	}
	
	/**
	 * 获取消息的标签
	 */
	private static String messageLabel(Message msg){
		return threadLabel("Message " + msg);
	}
}
