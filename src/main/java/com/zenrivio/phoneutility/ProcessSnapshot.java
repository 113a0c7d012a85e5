package com.zenrivio.phoneutility;

/**
 * One package's use of the phone over a time: CPU time (clock ticks), memory (PSS, KB) and
 * network bytes sent and received.
 */
public class ProcessSnapshot {
    private final String packageName;
    private long cpu;
    private long memory;
    private long bytesSent;
    private long bytesReceived;

    public ProcessSnapshot(String packageName, long cpu, long memory, long bytesSent, long bytesReceived) {
        this.packageName = packageName;
        this.cpu = cpu;
        this.memory = memory;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getCpu() {
        return cpu;
    }

    public void setCpu(long cpu) {
        this.cpu = cpu;
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(long memory) {
        this.memory = memory;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    /** The whole use: CPU ticks, plus memory and network traffic, both in KB. */
    public long getScore() {
        return cpu + memory + (bytesSent + bytesReceived) / 1024;
    }
}
