/*
 * Records which apps were busiest over a short window after the broadcast arrives. onReceive
 * checks a boolean resource and, if it is set, hands this receiver and the context to an
 * UnlockTask on a new thread. logTopProcesses waits 15 seconds, then takes two per-package
 * snapshots 30 seconds apart and diffs them. It writes up to three records through statsWriter:
 * the top CPU user, the top memory user and the top scorer, skipping any package already written.
 * It reads the context and statsWriter fields, which no shown code assigns, so they must be set
 * before it runs.
 */
package com.zenrivio.phoneutility;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Debug;

import com.zenrivio.phoneutility.stats.StatsWriter;
import com.zenrivio.phoneutility.util.ProcStatUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UnlockReceiver extends BroadcastReceiver{
    
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	StatsWriter statsWriter;
	/**
	 * Used by snapshotProcesses to reach ActivityManager; it is separate from the context
	 * parameter passed to onReceive.
	 */
	Context context;
	boolean enabled;
	
	/**
	 * Blocks the calling thread for at least 45 seconds: a 15-second wait plus the 30-second
	 * sampling window.
	 */
	final void logTopProcesses() {
	    try{
	        Thread.sleep(15000);
	    }catch(InterruptedException ie){
	        ie.printStackTrace();
	    }
        ArrayList<ProcessSnapshot> deltas = sampleProcessDeltas();
        
        Calendar for_current_time = Calendar.getInstance();
        int sec = for_current_time.get(Calendar.SECOND);
		int min = for_current_time.get(Calendar.MINUTE);
		int hour = for_current_time.get(Calendar.HOUR_OF_DAY);
		int day = for_current_time.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so one is added. None of the parts is zero-padded, so a
		// time of nine past seven and four seconds comes out as 7:9:4.
		int month = for_current_time.get(Calendar.MONTH) + 1;
		int year = for_current_time.get(Calendar.YEAR);
		
		String currenttime = year + "-" + month + "-" + day + "T" + hour + ":" + min + ":" + sec;
		
        // Each of the three max helpers throws IndexOutOfBoundsException on an empty list. This
        // line therefore needs at least one package that appears in both snapshots.
        ProcessSnapshot topCpu = maxByCpu(deltas);
        statsWriter.insertRecord(currenttime, topCpu.getPackageName(), topCpu.getCpu(), topCpu.getMemory(), topCpu.getBytesSent(), topCpu.getBytesReceived());

        ProcessSnapshot topMem = maxByMemory(deltas);
        // Compares packages rather than objects, so the same package is never written twice in one
        // run.
        if(!topMem.getPackageName().equals(topCpu.getPackageName())){
        	statsWriter.insertRecord(currenttime, topMem.getPackageName(), topMem.getCpu(), topMem.getMemory(), topMem.getBytesSent(), topMem.getBytesReceived());
        }

        ProcessSnapshot highScore = maxByScore(deltas);
        if(!highScore.getPackageName().equals(topCpu.getPackageName()) && !highScore.getPackageName().equals(topMem.getPackageName())){
        	statsWriter.insertRecord(currenttime, highScore.getPackageName(), highScore.getCpu(), highScore.getMemory(), highScore.getBytesSent(), highScore.getBytesReceived());
        }
    }
	
	@SuppressLint("NewApi")
	private HashMap<String, ProcessSnapshot> snapshotProcesses() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
    	// The pids are collected in the same order as runningApps, so memArray[i] below belongs to
    	// runningApps.get(i).
    	int[] pids = new int[runningApps.size()];
    	for(int i=0;i<pids.length;i++){
    		pids[i] = runningApps.get(i).pid;
    	}
        Debug.MemoryInfo[] memArray = manager.getProcessMemoryInfo(pids);
    	HashMap<String, ProcessSnapshot> snapshot = new HashMap<String, ProcessSnapshot>();
        for(int i=0;i<runningApps.size();i++){
        	// Only the first package in each process's package list is used as the key. Processes
        	// that list the "android" package first are skipped.
        	String packageName = runningApps.get(i).pkgList[0];
        	if (packageName.equals("android")) {
                continue;
            }
            long cpu = readCpuTime(runningApps.get(i).pid);
            long memory = memArray[i].getTotalPss();
            long bytesSent = TrafficStats.getUidTxBytes(runningApps.get(i).uid);
            long bytesReceived = TrafficStats.getUidRxBytes(runningApps.get(i).uid);
            //there may be multiple processes that belong to the same package
            if(snapshot.containsKey(packageName)){
                // The CPU, memory and byte counts of each extra process are added to the entry
                // already stored for the package. Because the traffic counters are read per uid,
                // two processes with the same uid each add their uid's totals.
                long cpuD = cpu + snapshot.get(packageName).getCpu();
                long memD = memory + snapshot.get(packageName).getMemory();
                long bytesSentD = bytesSent + snapshot.get(packageName).getBytesSent();
                long bytesReceivedD = bytesReceived + snapshot.get(packageName).getBytesReceived();

                snapshot.get(packageName).setCpu(cpuD);
                snapshot.get(packageName).setMemory(memD);
                snapshot.get(packageName).setBytesSent(bytesSentD);
                snapshot.get(packageName).setBytesReceived(bytesReceivedD);
            }
            else{
                snapshot.put(packageName, new ProcessSnapshot(packageName, cpu, memory, bytesSent, bytesReceived));
            }
        }
        return snapshot;
    }
	
	private ArrayList<ProcessSnapshot> sampleProcessDeltas() {
        ArrayList<ProcessSnapshot> deltas = new ArrayList<ProcessSnapshot>();
        HashMap<String, ProcessSnapshot> before = snapshotProcesses();

        try{
            Thread.sleep(30000);
        }catch(InterruptedException ie){
            ie.printStackTrace();
        }

        HashMap<String, ProcessSnapshot> after = snapshotProcesses();

        // Packages that appear in only one snapshot are dropped. This covers processes that
        // started or exited during the 30 seconds.
        Set<String> keys = before.keySet();
        for(String key : keys){
            if(after.containsKey(key)){
                deltas.add(diffSnapshots(before.get(key), after.get(key)));
            }
        }
        return deltas;
    }
	
	private ProcessSnapshot diffSnapshots(ProcessSnapshot before, ProcessSnapshot after){
        // A negative difference, such as a counter that restarted, falls back to the after value.
        // CPU before 500 and after 200 gives 200. Before 100 and after 250 gives 150. The same
        // rule covers memory, even though memory can legitimately fall.
        long deltaCpu = (after.getCpu() - before.getCpu()) < 0 ? after.getCpu() : (after.getCpu() - before.getCpu());
        long deltaMem = (after.getMemory() - before.getMemory()) < 0 ? after.getMemory() : (after.getMemory() - before.getMemory());
        long deltaBytesSent = (after.getBytesSent() - before.getBytesSent()) < 0 ? after.getBytesSent() : (after.getBytesSent() - before.getBytesSent());
        long deltaBytesReceived = (after.getBytesReceived() - before.getBytesReceived()) < 0 ? after.getBytesReceived() : (after.getBytesReceived() - before.getBytesReceived());
        return new ProcessSnapshot(before.getPackageName(), deltaCpu, deltaMem, deltaBytesSent, deltaBytesReceived);
    }
	
	/**
	 * Uses a strict comparison, so when values tie the earliest entry in the list wins.
	 */
	private ProcessSnapshot maxByCpu(ArrayList<ProcessSnapshot> snaps){
        ProcessSnapshot maxSnap = snaps.get(0);
        for(int i=1;i<snaps.size();i++){
            if(snaps.get(i).getCpu() > maxSnap.getCpu())
                maxSnap = snaps.get(i);
        }
        return maxSnap;
    }
    
    private ProcessSnapshot maxByMemory(ArrayList<ProcessSnapshot> snaps){
        ProcessSnapshot maxSnap = snaps.get(0);
        for(int i=1;i<snaps.size();i++){
            if(snaps.get(i).getMemory() > maxSnap.getMemory())
                maxSnap = snaps.get(i);
        }
        return maxSnap;
    }
    
    private ProcessSnapshot maxByScore(ArrayList<ProcessSnapshot> snaps){
        ProcessSnapshot maxSnap = snaps.get(0);
        for(int i=1;i<snaps.size();i++){
            if(snaps.get(i).getScore() > maxSnap.getScore())
                maxSnap = snaps.get(i);
        }
        return maxSnap;
    }
	
	private long readCpuTime(int pid) {
        long cpuTimeMillis = 0;
        String path = "/proc/" + pid + "/stat";
        try{
            // readProcFile is looked up by reflection from android.os.Process. If the method is
            // missing, the NoSuchMethodException branch falls back to parsing /proc directly.
            Method readProcFile = android.os.Process.class.getMethod(
                    "readProcFile", String.class, int[].class, String[].class, long[].class, float[].class);

            long[] cpuTime = new long[7];
            // Reads into a seven-slot array. Its layout is set by ProcStatUtil.statFields, and the
            // first two slots are summed.
            readProcFile.invoke(null, path, ProcStatUtil.statFields, null, cpuTime, null);

            cpuTimeMillis = cpuTime[0] + cpuTime[1];
        }catch(NoSuchMethodException nsme){
            cpuTimeMillis = readProcCpuTicks(pid);
            nsme.printStackTrace();
        }catch(IllegalAccessException iae){
            // Other reflection failures only print a stack trace, and the method then returns 0.
            iae.printStackTrace();
        }catch(IllegalArgumentException iae){
            iae.printStackTrace();
        }catch(InvocationTargetException ite){
            ite.printStackTrace();
        }

        return cpuTimeMillis;
    }
	
    /**
     * Returns 0 if the stat file cannot be read or has fewer than 17 space-separated fields.
     */
    public long readProcCpuTicks(int pid){
        long ticks = 0;
        FileInputStream inputStream = null;
        String contents = null;
        try{
            inputStream = new FileInputStream("/proc/" + pid + "/stat");
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int i = 0;
            // Reads in 1024-byte chunks until end of stream, so a file longer than one buffer is
            // still read whole.
            while ((i = inputStream.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            contents = out.toString();
            out.close();

        }catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }catch(IOException ioe){
                    ioe.printStackTrace();
                }
            }
        }

        if(contents != null){
            // Splits on single spaces and takes fields 13 to 16 by zero-based index. Under the
            // proc(5) layout these are utime, stime, cutime and cstime, in clock ticks. A field
            // that is not a number throws an unchecked NumberFormatException, which is not caught
            // here.
            String[] parts = contents.split(" ");
            if(parts != null){
                if(parts.length >= 17){
                    long utime = Long.parseLong(parts[13]);
                    long stime = Long.parseLong(parts[14]);
                    long cutime = Long.parseLong(parts[15]);
                    long cstime = Long.parseLong(parts[16]);
                    ticks = utime + stime + cutime + cstime;
                }
            }
        }
        return ticks;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
	    Resources res = context.getResources();
		// The flag is read from com.zenrivio.resources on every broadcast. When it is false, the
		// method returns before any thread starts.
		enabled = res.getBoolean(com.zenrivio.resources.R.bool.enable);
		if(!enabled){
			return;
		}
		
		// Starts a plain thread, so onReceive itself returns immediately.
		Thread stateTasks = new Thread(new UnlockTask(this, context));
		stateTasks.start();
	}
	
}
