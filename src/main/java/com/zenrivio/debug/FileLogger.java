package com.zenrivio.debug;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FileLogger implements Logger, Closeable, Runnable{
	private final Object lock = new Object();
	private final String directory, baseName;
	private final int maxFiles;
	private volatile boolean closed = false;
	private StringBuffer buffer;
	
	public FileLogger(String directory, String baseName, int maxFiles){
		this.directory = directory;
		this.baseName = baseName;
		this.maxFiles = maxFiles <= 2 ? 2 : maxFiles;
	}
	
	@Override
	public void close(){
		synchronized(lock){
			closed = true;
			lock.notifyAll();
		}
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		return true;
	}

	@Override
	public void verbose(String tag, String msg) {
		write(Log.VERBOSE, tag, msg, null);
	}

	@Override
	public void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg, null);
	}
	
	@Override
	public void debugThrowable(String tag, String msg, Throwable throwable) {
		write(Log.DEBUG, tag, msg, throwable);
	}

	@Override
	public void info(String tag, String msg) {
		write(Log.INFO, tag, msg, null);
	}

	@Override
	public void infoThrowable(String tag, String msg, Throwable throwable) {
		write(Log.INFO, tag, msg, throwable);
	}

	@Override
	public void warn(String tag, String msg) {
		write(Log.WARN, tag, msg, null);
	}
	
	@Override
	public void warnThrowable(String tag, String msg, Throwable throwable) {
		write(Log.WARN, tag, msg, throwable);
	}

	@Override
	public void error(String tag, String msg) {
		write(Log.ERROR, tag, msg, null);
	}
	
	@Override
	public void errorThrowable(String tag, String msg, Throwable throwable) {
		write(Log.ERROR, tag, msg, throwable);
	}
	
	@Override
	public void run(){
	    if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
			DebugLog.debug("Thread_detect", "FileLogger"+" name="+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
		}
		
		long lastTime = 0L;
		
		for(;;){
			synchronized(lock){
				while(!closed && buffer.length() == 0){
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
				if(closed){
					break;
				}
			}
			
			long remainder = lastTime + 5000 - SystemClock.elapsedRealtime();
            if(remainder > 0){
            	try{
    				Thread.sleep(remainder);
    			}catch(InterruptedException e){
    			}
            }
            
            flushToFile();
            lastTime = SystemClock.elapsedRealtime();
		}
        
        buffer = null;
	}
	
	protected void write(int level, String tag, String msg, Throwable tr){
		if(!closed){
			String logItem = formatEntry(level, tag, msg, tr);
			synchronized(lock){
				if(!closed){
					startWriterThread();
					buffer.append(logItem);
					lock.notifyAll();
				}
			}
		}
	}
	
	private void startWriterThread(){
		if(buffer == null){
			buffer = new StringBuffer(1024 * 5);
			Thread thread = new Thread(this, "FileLogger");
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
	}
	
	private void flushToFile(){
		Writer writer = null;
		try{
			writer = openLogWriter();
			String toBeWritten;
			synchronized(lock){
				toBeWritten = buffer.toString();
				buffer.setLength(0);
			}
			writer.write(toBeWritten);
			writer.flush();
		}catch(Exception e){
			// Drop the pending text if it grows too large while writing fails
			synchronized(lock){
				if(buffer.length() > 1024 * 10){
					buffer.setLength(0);
				}
			}
		}finally{
			if(writer != null){
				try{
					writer.close();
				}catch(Exception e){
				}
			}
		}
	}
	
	private final Writer openLogWriter() throws FileNotFoundException, UnsupportedEncodingException {
        File dirFile = new File(directory);
        if(!dirFile.exists()){
        	dirFile.mkdirs();
        }
        
        File logFile = new File(directory, baseName + ".log");
        if(logFile.exists() && logFile.length() >= 1024 * 1024){
        	int fileIndex = maxFiles - 1;
        	// Delete oldest log file
        	File oldestFile = new File(directory, baseName + fileIndex + ".log");
        	oldestFile.delete();
        	// Rotate logs
        	for(int i = fileIndex - 1; i > 0; i--){
        		File file = new File(directory, baseName + i + ".log");
        		if(file.exists()){
        			File newName = new File(directory, baseName + (i + 1) + ".log");
        			file.renameTo(newName);
        		}
        	}
        	// Seal the newest log file
        	File newestFile = new File(directory, baseName + "1.log");
        	logFile.renameTo(newestFile);
        }
    	
        return new OutputStreamWriter(new FileOutputStream(directory + File.separator + baseName + ".log", true), "UTF-8");
    }
	
	private static String formatEntry(int level, String tag, String msg, Throwable tr){
		StringBuilder builder = new StringBuilder();
		builder.append(DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis())).append('\t');
		builder.append(levelName(level)).append('\t');
		builder.append(tag).append('\t');
		builder.append("Thread: ").append(Thread.currentThread().getId()).append('\t');
		builder.append(msg);
		if(tr != null){
			builder.append('\n').append(Log.getStackTraceString(tr));
		}
		builder.append('\n');
		return builder.toString();
	}
	
	private static String levelName(int level){
		final String[] LEVEL_NAMES = new String[]{ "V", "D", "I", "W", "E", "A" };
		int index = level - Log.VERBOSE;
		return index >= 0 && index < LEVEL_NAMES.length ? LEVEL_NAMES[index] : String.valueOf(level);
	}
}
