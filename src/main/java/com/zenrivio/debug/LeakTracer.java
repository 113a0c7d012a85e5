package com.zenrivio.debug;

import android.os.SystemClock;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 内存泄露捕获者 
 */
public final class LeakTracer extends Thread implements Closeable {
	private static volatile LeakTracer instance;
	private static volatile boolean enabled = false;
	
	private final HashMap<Reference<Object>, LeakRecord> records;
	private final ReferenceQueue<Object> queue;
	
	/**
	 * 设置LeakTracer是否可用
	 * 
	 * @param val 是否可用
	 */
	public static final void setEnabled(boolean val){
		enabled = val;
		
		synchronized(LeakTracer.class){
			if(!enabled && instance != null){
				instance.close();
				instance = null;
			}
		}
	}
	
	/**
	 * 泄露记录器 
	 * 
	 * @param obj
	 * @param tag
	 */
	public static final <T> T track(T obj, String tag){
		if(enabled){
			LeakTracer tracer = instance;
			if(tracer == null){
				synchronized(LeakTracer.class){
					if(enabled && instance == null){
						instance = new LeakTracer();
						instance.setDaemon(true);
						instance.setPriority(Thread.NORM_PRIORITY - 1);
						instance.start();
					}
					tracer = instance;
				}
			}
			
			if(tracer != null){
				tracer.addRecord(obj, tag);
			}
		}
		
		return obj;
	}
	
	/**
	 * 导出泄露者 
	 */
	public static final void dumpLeaks(){
		if(enabled){
			LeakTracer tracer = instance;
			if(tracer != null){
				tracer.dumpRecords();
			}
		}
	}
	
	/**
	 * 构建一个泄露侦听器 
	 */
	private LeakTracer() {
		super("LeakTracer");
		records = new HashMap<Reference<Object>, LeakRecord>();
		queue = new ReferenceQueue<Object>();
	}
	
	@Override
	public void run(){
		for(;;){
			try{
				// Polls GC reference queue
				Reference<? extends Object> ref = queue.remove();
				
				LeakRecord rec;
				synchronized(LeakTracer.this){
					rec = records.remove(ref);
				}
				if(rec != null){
					DebugLog.info("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - rec.timestamp) + "ms] " + rec.description);
				}else{
					// Shuts down LeakTracer thread
					break;
				}
			}catch(InterruptedException e){
			}
		}
	}
	
	/**
	 * 关闭 
	 */
	@Override
	public void close(){
		// Shuts down leak tracer thread
		synchronized(LeakTracer.this){
			records.put(new WeakReference<Object>(new Object(), queue), null);
		}
	}
	
	/**
	 * 添加一个记录器 
	 * 
	 * @param obj 源
	 * @param tag 标注
	 */
	private void addRecord(Object obj, String tag){
		LeakRecord rec = new LeakRecord("[" + obj.getClass().getName() + "(" + obj.hashCode() + ")] " + tag);
		synchronized(this){
			records.put(new WeakReference<Object>(obj, queue), rec);
		}
		DebugLog.info("LeakTracer", "[Add] " + rec.description);
	}
	
	/**
	 * 导出记录器 
	 */
	private final void dumpRecords(){
		ArrayList<LeakRecord> recs;
		synchronized(this){
			recs = new ArrayList<LeakRecord>(records.values());
		}
		
		Collections.sort(recs, new Comparator<LeakRecord>(){
			@Override
			public int compare(LeakRecord lhs, LeakRecord rhs) {
				long delta = lhs.timestamp - rhs.timestamp;
				return delta > 0 ? 1 : delta < 0 ? -1 : 0;
			}});
		for(LeakRecord rec : recs){
			DebugLog.info("LeakTracer", "[Dump] [d: " + (SystemClock.elapsedRealtime() - rec.timestamp) + "ms] " + rec.description);
		}
	}
	
	/**
	 * 泄露记录 
	 * 
	 */
	private static final class LeakRecord {
		public long timestamp = SystemClock.elapsedRealtime();
		public String description;
		
		public LeakRecord(String desc) {
			description = desc;
		}
	}
}
