/*
 * Declares the hooks that ForceStopOverlay calls to report its lifecycle, cancellation and closed
 * packages, and to fetch every text and icon it shows.
 */
package com.elmetor.battery.accessibilityimpl.ui;

public interface ForceStopCallback {
   void onOverlayShown();
   String getTitle();
   String getResultText();
   String getCountText();
   String getCountMessage();
   int getResultIcon();
   void onCancel();
   boolean hasPendingItems();
   boolean isFinished();
   void onPackageClosed(String packageName);
   void onOverlayRemoved();

}
