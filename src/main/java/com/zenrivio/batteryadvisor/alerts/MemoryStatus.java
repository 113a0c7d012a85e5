package com.zenrivio.batteryadvisor.alerts;

/**
 * The memory row of the ongoing notification: the used percentage, the available memory in bytes
 * and the status color (3 is the alert color).
 */
public class MemoryStatus {
    private final int used;
    private final long availableMemory;
    private final int color;

    public MemoryStatus(int used, long availableMemory, int color) {
        this.used = used;
        this.availableMemory = availableMemory;
        this.color = color;
    }

    public long getAvailableMemory() {
        return availableMemory;
    }

    public int getColor() {
        return color;
    }
}
