/*
 * Lists running app processes in two ways: by running the shell 'ps' command and parsing its text,
 * or by asking ActivityManager. One shared instance is built on the first getInstance call, and
 * building it also starts a ProcessListThread that is given this instance. parsePsProcesses gets
 * the joined text from readPsOutput, splits it back into lines and turns matching lines into
 * ProcessInfo records.
 */
package com.zenrivio.runningappinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunningProcessReader {

    private final static String CLASSNAME = "RunningProcessReader";
    private static RunningProcessReader instance;

    private static Pattern psLinePattern = Pattern.compile("(\\d+).+?\\s+[DNRSTZ]\\s+(.+)$");
    Vector<Listener> listeners = new Vector<Listener>();

    Object lock = new Object();
    Thread readerThread;
    boolean active;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity.
     */
    private RunningProcessReader(Context ctx){
        context = ctx.getApplicationContext();
        readerThread = new ProcessListThread(this, "RunningProcessList");
        readerThread.start();
    }

    /**
     * Obtains Singleton instance of this resource.
     * @param ctx
     */
    static public synchronized RunningProcessReader getInstance(Context ctx){
        // The method is synchronized, so concurrent first calls still create only one instance and
        // one reader thread; the ctx of any later call is ignored.
        if (instance == null)
            instance = new RunningProcessReader(ctx);
        return instance;
    }

    private Context context;

    private final Map<Integer, String> processNames = new HashMap<Integer, String>();

    /**
     * Runs 'ps' and returns its output with the lines joined by the "#09#99#" separator.
     */
    private synchronized String readPsOutput(){
        StringBuffer sb = new StringBuffer();
        String line = "";
        try {
            // If exec fails, line is still "" when returned, and parsePsProcesses then returns an
            // empty list.
            Process proc = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String sep = "#09#99#";
            processNames.clear();
            while ((line = reader.readLine()) != null){
                DebugLog.verbose(CLASSNAME, "Line " + line);
                // Every line, the last one included, is followed by the separator; String.split
                // drops the trailing empty piece this leaves.
                sb.append(line).append(sep);
            }
            line = sb.toString();
            reader.close();
            proc.destroy();
        } catch (IOException ex) {
            // Must have failed.  Not worried.  Oh well.
        }
        return line;
    }

    
    final Vector<ProcessInfo> parsePsProcesses(){
    	Vector<ProcessInfo> result = new Vector<ProcessInfo>();
    	
    	String psOutput = readPsOutput();
    	String sep = "#09#99#";
    	if(TextUtils.isEmpty(psOutput)){
    		return result;
    	}
    	String []ps = psOutput.split(sep);
    	DebugLog.debug(CLASSNAME, "size: " + ps.length);
    	int size = ps.length;
    	String packageName = context.getPackageName();
    	for(int i=0; i<size; i++){
    		DebugLog.debug(CLASSNAME, "index: " + i);
    		String record = ps[i];
    		// Splits on runs of spaces, so items[0] is the user and items[1] the PID. For "u0_a12
    		// 1234 100 ... S com.example.app:remote", pid is 1234 and pn becomes
    		// "com.example.app".
    		String []items = record.split("[ ]{1,}");
    		// The 9th column of a 'ps' line holds the process name
    		if(items.length >= 9 && items[8].contains(".") && !items[8].equals(packageName)){
        		ProcessInfo apProcessInfo = new ProcessInfo();
    			int pid = Integer.valueOf(items[1]);
    			int at = items[8].indexOf(":");
    			String pn = items[8];
    			if(at != -1){
    				pn = items[8].substring(0, at);
    			}
    			apProcessInfo.setPackageName(pn);
    			apProcessInfo.setPid(pid);
    			result.add(apProcessInfo);
    			DebugLog.verbose(CLASSNAME, "Package Name=" + pn);
    		}
    		
    	}
    	
    	return result;
    }
    
	public Vector<ProcessInfo> getRunningProcesses(){
    	Vector<ProcessInfo> result = new Vector<ProcessInfo>();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null){
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            	ProcessInfo apProcessInfo = new ProcessInfo();
            	apProcessInfo.setPid(info.pid);
            	// Only the first package of each process is reported, even when several share it.
            	apProcessInfo.setPackageName(info.pkgList[0]);
            	result.add(apProcessInfo);
            }
        }
        return result;
    }
    String anyPrefix1 = ".*?";
    String digits1 = "\\d+";

    String anyPrefix2 = ".*?";
    String digits2 = "\\d+";
    
    String anyPrefix3 = ".*?";
    String pidGroup = "(\\d+)";
    String anyPrefix4 = ".*?";
    String packageNamePattern = "((?:[a-z][a-z\\.\\d\\-]+)\\.(?:[a-z][a-z\\.\\d\\-]+))(?![\\w\\.])";

    /**
     * Skips two numbers, captures the third as group 1, then captures a dotted name as group 2
     * that no word character or dot follows. DOTALL lets the lazy gaps span lines.
     */
    Pattern pidPackagePattern = Pattern.compile(anyPrefix1 + digits1 + anyPrefix2 + digits2 + anyPrefix3 + pidGroup + anyPrefix4 + packageNamePattern,
                                       Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
