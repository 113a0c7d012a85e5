/*
 * Starts the Firebase services when the license enables the fb feature. initialize registers for
 * license changes and checks once right away, and every check that finds the feature on runs
 * initFbServices.
 */
package com.zenrivio.fbreport;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

public class McAfeeFBComponent
  implements Component, LicenseListener
{
  Context appContext;
  
  public McAfeeFBComponent(Context context, AttributeSet attrs)
  {
    appContext = context.getApplicationContext();
  }
  
  @Override
  public void initialize()
  {
    new LicenseManagerDelegate(appContext).addListener(this);
    onLicenseChanged();
  }
  
  private void initFbServices()
  {
    // Runs on each such check. The two getInstance calls build their singletons only once, but
    // init runs again every time.
    SilentRegistration.instance.init(appContext);
    McAfeeFBAnalytics.getInstance(appContext);
    RemoteConfigManager.getInstance();
  }
  
  @Override
  public void onLicenseChanged()
  {
    if (new LicenseManagerDelegate(appContext).isFeatureEnabled2("fb")) {
      initFbServices();
    }
  }
}
