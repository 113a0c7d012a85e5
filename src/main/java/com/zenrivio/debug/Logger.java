package com.zenrivio.debug;

public interface Logger {
	void			verbose(String tag, String msg);
	void			debug(String tag, String msg);
	void			debugThrowable(String tag, String msg, Throwable tr);
	void			info(String tag, String msg);
	void			infoThrowable(String tag, String msg, Throwable tr);
	void			warn(String tag, String msg);
	void			warnThrowable(String tag, String msg, Throwable tr);
	void			error(String tag, String msg);
	void			errorThrowable(String tag, String msg, Throwable tr);
	
    boolean			isLoggable(String tag, int level);
}
