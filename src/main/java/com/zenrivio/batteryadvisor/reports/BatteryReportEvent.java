package com.zenrivio.batteryadvisor.reports;

/**
 * What a finished clean, boost or extension hands to the report screen: the report type, the
 * battery time, storage and memory saved (-1 where the type has none), whether nothing was saved,
 * and the alert state of the screen it came from.
 */
public class BatteryReportEvent {

    private final int reportType;
    private final long batteryValue;
    private final long storageValue;
    private final long memoryValue;
    private final boolean empty;
    private final int alertState;

    public BatteryReportEvent(int reportType, long batteryValue, long storageValue, long memoryValue,
            boolean empty, int alertState) {
        this.reportType = reportType;
        this.batteryValue = batteryValue;
        this.storageValue = storageValue;
        this.memoryValue = memoryValue;
        this.empty = empty;
        this.alertState = alertState;
    }

    public int getReportType() {
        return reportType;
    }

    public long getBatteryValue() {
        return batteryValue;
    }

    public long getStorageValue() {
        return storageValue;
    }

    public long getMemoryValue() {
        return memoryValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isEmptyReport() {
        return empty;
    }

    public boolean getEmptyValue() {
        return empty;
    }

    public int getAlertState() {
        return alertState;
    }
}
