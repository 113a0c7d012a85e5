/*
 * Callback that receives a stage number and whether a card is visible.
 */
package com.zenrivio.batteryadvisor.reports;

public interface ReportCardCallback {
    void onCardStateChanged(int stage, boolean isVisible);
}
