/*
 * Supplies one record of instrumentation fields to an InstrumentationSource consumer, with sending
 * gated by a license feature check. The constructor reads the app id from styled attributes,
 * settles the product offering from default shared preferences and a GMSUtils vendor check, and
 * reads the installed version name. getInstrumentationInfos packs these values and the remaining
 * field defaults into a single InstrumentationInfo, stamping the current time as the last-engaged
 * date. shouldSend asks LicenseManagerDelegate whether the feature is enabled, and onSent does
 * nothing.
 */
package com.zenrivio.batteryadvisor.cdwprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.batteryadvisor.cdw.InstrumentationInfo;
import com.zenrivio.batteryadvisor.cdw.InstrumentationSource;
import com.zenrivio.batteryadvisor.gms.GMSUtils;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseManagerDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Instrumentation data provider of Battery Advisor.
 */
public class BAInstrumentationProvider implements InstrumentationSource {
  
  private static String LOG_TAG = "BAInstrumentationProvider";
  private Context appContext;
  
  /**
   * Taken from the first attribute of the BAInstrumentationProvider styleable; stays null if the
   * attribute is absent.
   */
  private String appId = null;
  /**
   * Fixed defaults sent as-is; only productOffering and version are replaced, both in the
   * constructor.
   */
  private String uid = "000000";
  private String affiliateId = "0";
  private String packageId = "0";
  private String subscriptionType = "3";
  private String version = "1.0.0.0";
  private String marketingSource = "TBD";
  private String marketingMedium = "TBD_AD_DELIVERY";
  private String marketingCampaign = "TBD_MARKETING_CAMPAIGN";
  private String productOffering = "TBD_BRANDING_ID";
  private String productInstaller = "TBD_INSTALL_ORIGIN";
  private String registrationDate = "2015/02/04 18:43:28";
  private String buildDate = "2016/01/05 16:47:28";
  private String totalEngagedCount = "1";
  
  /**
   * Instantiates a new instrumentation provider.
   *
   * @param context the context.
   * @param attrs the attribute set.
   */
  public BAInstrumentationProvider(Context context, AttributeSet attrs) {
    // Keeps the application context so the provider does not hold on to the Context passed in.
    appContext = context.getApplicationContext();
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BAInstrumentationProvider);
    appId = array.getString(0);
    // The TypedArray must be recycled once the value is read.
    array.recycle();
    
    SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(appContext);
    String product_offering = pres.getString("product_offering", "");
    // The vendor check runs only when no offering is stored yet; its result is saved so later
    // instances read it from preferences.
    if (TextUtils.isEmpty(product_offering) && GMSUtils.isIntelVendor(appContext)) {
      productOffering = "Intel";
      pres.edit().putString("product_offering", productOffering).apply();
    } else {
      // A stored value is adopted only if it matches "Intel" ignoring case, and it is kept with
      // its stored casing; any other stored value leaves the default in place.
      if ("Intel".equalsIgnoreCase(product_offering)) {
        productOffering = product_offering;
      }
    }
    DebugLog.debug(LOG_TAG, "mProduct_offering = " + productOffering); 

    // A null result, from a missing package or context, keeps the default version.
    String ver = readAppVersion(appContext);
    if (ver != null) {
      version = ver;
    }
  }

  @Override
  public Collection<InstrumentationInfo> getInstrumentationInfos() {
    ArrayList<InstrumentationInfo> instrumentationInfos = new ArrayList<InstrumentationInfo>();
    InstrumentationInfo instrumentationInfo = new InstrumentationInfo();
    instrumentationInfo.addField("appid", appId);
    instrumentationInfo.addField("uid", uid);
    instrumentationInfo.addField("affid", affiliateId);
    instrumentationInfo.addField("pkgid", packageId);
    instrumentationInfo.addField("mobile_subscription_type", subscriptionType);
    instrumentationInfo.addField("version", version);
    instrumentationInfo.addField("marketing_source", marketingSource);
    instrumentationInfo.addField("marketing_medium", marketingMedium);
    instrumentationInfo.addField("marketing_campaign", marketingCampaign);
    instrumentationInfo.addField("product_offering", productOffering);
    instrumentationInfo.addField("product_installer", productInstaller);
    instrumentationInfo.addField("registration_date", registrationDate);
    // Computed on every call, so each record carries the time it was built, not the construction
    // time.
    instrumentationInfo.addField("last_engaged_date", formatCurrentDate());
    instrumentationInfo.addField("total_engaged_count", totalEngagedCount);
    instrumentationInfos.add(instrumentationInfo);
    return instrumentationInfos;
  }

  @Override
  public boolean shouldSend() {
    // The feature id comes from a string resource and is checked on every call, so a license
    // change affects the next send decision without rebuilding the provider.
    String id = appContext.getString(R.string.feature_bo);
    boolean isready = new LicenseManagerDelegate(appContext).isFeatureEnabled2(id);
    if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
      DebugLog.debug(LOG_TAG, "IBO isReady = " + isready); 
    }
    return isready;
  }

  @Override
  public void onSent() {
  }

  /**
   * Read application version.
   *
   * @param context the context.
   * @return the application version.
   */
  private String readAppVersion(Context context) {
    String version = null;
    if (context != null) {
      try {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Flags 0 ask only for basic package info, which is enough for versionName.
        PackageInfo info = pm.getPackageInfo(packageName, 0);
        version = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return version;
  }
  
  /**
   * Format current date as string in format "yyyy/MM/dd HH:mm:ss".
   * 
   * @return The formated date.
   */
  private String formatCurrentDate() {
    // A new formatter per call, with Locale.US so the digits and layout do not depend on the
    // device locale.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    return sdf.format(new Date());
  }
  
}
