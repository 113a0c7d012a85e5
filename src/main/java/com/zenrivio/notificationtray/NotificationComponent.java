/*
 * Keeps the launcher icon's badge count in step with the notification tray. initialize starts the
 * tray and finds this package's launcher activity. If an enabled BadgeCapability exists, it also
 * listens to "global.misc" storage and queues a first refresh. Storage changes, license changes
 * and tray Observable updates all call refreshBadge, which reposts this Runnable on a background
 * handler. run then recomputes the count and sets the badge. The license listener and tray
 * observer stay registered only while the ntf_badge setting is on.
 */
package com.zenrivio.notificationtray;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityManagerProxy;
import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.component.Component;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

import java.util.Observable;
import java.util.Observer;

public class NotificationComponent implements Component, LicenseListener, Storage.ChangeListener, Runnable, Observer {

  private final Context     appContext;
  private final Handler     handler;
  private String            launcherActivity = null;
  private boolean           badgeEnabled     = false;
  /**
   * Tracks whether the license listener and tray observer are registered, so each is added or
   * removed once; only run, on the handler thread, changes it.
   */
  private boolean           observingLicense = false;

  public NotificationComponent(Context context, AttributeSet attrs) {
    this.appContext = context.getApplicationContext();
    this.handler = BackgroundExecutors.getBackgroundHandler();
  }

  @Override
  public void initialize() {
    NotificationTray.getInstance(this.appContext).start();  // ensure tray is started
    launcherActivity = getLauncherActivityName();
    // Without a launcher activity there is no badge to set, so nothing is registered or posted.
    if (launcherActivity == null) {
      // Launcher activity not found. There must be something wrong in launch intent setup.
      return;
    }
    CapabilityManagerProxy manager = new CapabilityManagerProxy(this.appContext);
    final Capability capability = manager.getCapability("mfe:badge");
    if (capability == null || !(capability instanceof BadgeCapability)) {
      // launcher doesn't support badges
      return;
    }
    // If the capability reports disabled here, no listener is added and this component never
    // refreshes the badge later.
    badgeEnabled = capability.isEnabled();
    if (badgeEnabled) {
      StorageManagerDelegate delegate = new StorageManagerDelegate(this.appContext);
      StorageItem miscStorage = delegate.getStorage("global.misc");
      if (miscStorage != null && miscStorage instanceof Storage) {
        ((Storage) miscStorage).addListener(this);
      }
      refreshBadge();
    }
  }

  @Override
  public void onChanged(Storage storage, String key) {
    refreshBadge();
  }

  @Override
  public void onLicenseChanged() {
    refreshBadge();
  }

  @Override
  public void update(Observable observable, Object data) {
    refreshBadge();
  }

  @Override
  public void run() {
    // Starts at 0, so the badge is cleared when the setting is off or the subscription check
    // fails.
    int noOfNotifications = 0;
    CapabilityManagerProxy manager = new CapabilityManagerProxy(this.appContext);
    Capability temp = manager.getCapability("mfe:badge");
    if (temp != null && temp instanceof BadgeCapability) {
      final BadgeCapability badgeCapability = (BadgeCapability) temp;
      // Example: with ntf_badge true, a nonzero subscription type and 3 visible notifications, the
      // badge shows 3; with ntf_badge false the observers are dropped and the badge shows 0.
      if (isBadgeEnabled(this.appContext)) {  // Settings allow notifications
        registerLicenseObserver();
        LicenseManagerDelegate lDelegate = new LicenseManagerDelegate(this.appContext);
        if (lDelegate.getSubscriptionType2() != 0) {
          noOfNotifications = NotificationTray.getInstance(appContext).visibleCount();
        }
      } else {
        unregisterLicenseObserver();
      }
      // launcherActivity is non-null here, because run is posted only after initialize has found
      // it.
      badgeCapability.setBadge(launcherActivity, noOfNotifications); // update badge
    }
  }

  private final void refreshBadge() {
    // Removing before posting collapses a burst of changes into one pending run: three changes
    // before the handler runs produce a single badge update.
    handler.removeCallbacks(this);
    handler.post(this);
  }

  private final void registerLicenseObserver() {
    if (!observingLicense) {
      observingLicense = true;
      new LicenseManagerDelegate(this.appContext).addListener(this);
      NotificationTray.getInstance(appContext).addObserver(this);
    }
  }

  private final void unregisterLicenseObserver() {
    if (observingLicense) {
      observingLicense = false;
      new LicenseManagerDelegate(this.appContext).removeListener(this);
      NotificationTray.getInstance(appContext).deleteObserver(this);
    }
  }

  private final String getLauncherActivityName() {
    String launcherActivity = null;
    final Intent queryIntent = new Intent(Intent.ACTION_MAIN);
    queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    queryIntent.setPackage(this.appContext.getPackageName());
    final PackageManager manager = this.appContext.getPackageManager();
    // Returns null when this package has no activity for MAIN with the LAUNCHER category.
    ResolveInfo result = manager.resolveActivity(queryIntent, 0);
    if (result != null) {
      launcherActivity = result.activityInfo.name;
    }
    return launcherActivity;
  }

  /**
   * ntf_badge defaults to true when unset; the result is false only if it is set false or
   * "global.misc" is missing or not a Storage.
   */
  public static final boolean isBadgeEnabled(Context context) {
    StorageManagerDelegate delegate = new StorageManagerDelegate(context);
    StorageItem storage = delegate.getStorage("global.misc");
    if (storage != null && storage instanceof Storage) {
      return ((Storage) storage).getBoolean("ntf_badge", true);
    }
    return false;
  }

}
