/*
 * Fetches Firebase Remote Config values once, when the singleton is built, and serves them by
 * configuration enum. The constructor sets the in-app defaults and starts an asynchronous fetch.
 * The fetch callbacks then set fetchSucceeded, which both getters check before reading anything.
 * Until a successful result arrives, or when the config instance could not be obtained, the
 * getters return the caller's default rather than the in-app defaults.
 */
package com.zenrivio.fbreport;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.product.configuration.Configurations;

public final class RemoteConfigManager
{
  private static final String TAG = RemoteConfigManager.class.getName();
  private static RemoteConfigManager instance = null;
  static FirebaseRemoteConfig firebaseConfig;
  static FirebaseRemoteConfigSettings configSettings;
  /**
   * Age in seconds up to which a fetched result may be reused before fetch goes to the server
   * again; 3600 is one hour.
   */
  private long cacheExpirationSeconds = 3600L;
  private boolean fetchSucceeded = false;
  
  private RemoteConfigManager()
  {
    initRemoteConfig();
  }
  
  public static synchronized RemoteConfigManager getInstance()
  {
    if (instance == null) {
      instance = new RemoteConfigManager();
    }
    return instance;
  }
  
  private void initRemoteConfig()
  {
    DebugLog.debug(TAG, "init");
    try
    {
      firebaseConfig = FirebaseRemoteConfig.getInstance();
    }
    catch (Exception e)
    {
      // With a null handle no fetch starts, so fetchSucceeded stays false and every getter returns
      // the caller's default without touching firebaseConfig.
      firebaseConfig = null;
      return;
    }
    configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
    firebaseConfig.setConfigSettings(configSettings);
    firebaseConfig.setDefaults(RemoteConfigResources.RemoteConfigDefaults.remote_config_defaults);
    // no caching when the developer mode is on
    if (firebaseConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
      cacheExpirationSeconds = 0L;
    }
    // The fetch is asynchronous, so "init finished" is logged before any of these listeners runs.
    firebaseConfig.fetch(cacheExpirationSeconds).addOnCompleteListener(new OnCompleteListener<Void>()
    {
      @Override
      public void onComplete(Task<Void> task)
      {
        if (task.isSuccessful())
        {
          DebugLog.debug(RemoteConfigManager.TAG, "cache fetched successfully");
          fetchSucceeded = true;
          // activateFetched makes the fetched values the ones that getBoolean and getString read;
          // until it runs, the earlier or default values stay active.
          firebaseConfig.activateFetched();
        }
        else
        {
          DebugLog.debug(RemoteConfigManager.TAG, "cache fetched failed");
          fetchSucceeded = false;
        }
      }
    }).addOnFailureListener(new OnFailureListener()
    {
      @Override
      public void onFailure(Exception exception)
      {
        DebugLog.errorThrowable(RemoteConfigManager.TAG, "cache fetched failed ", exception);
        fetchSucceeded = false;
      }
    }).addOnSuccessListener(new OnSuccessListener<Void>()
    {
      @Override
      public void onSuccess(Void result)
      {
        DebugLog.debug(RemoteConfigManager.TAG, "onSuccess ");
        fetchSucceeded = true;
      }
    });
    DebugLog.debug(TAG, "init finished");
  }
  
  /**
   * Reads the key as the enum name in lower case, so a constant FOO_BAR reads foo_bar. An
   * exception while reading keeps the passed value.
   */
  public boolean getBoolean(Configurations.CONFIGURATIONS configuration, boolean value)
  {
    if (!fetchSucceeded)
    {
      DebugLog.debug(TAG, configuration.toString() + " getBoolean mRemoteConfigSuccess defaultValue " + value);
    }
    else
    {
      try
      {
        boolean bResult = firebaseConfig.getBoolean(configuration.name().toLowerCase());
        DebugLog.debug(TAG, configuration.toString() + " getBoolean bResult " + bResult);
        value = bResult;
      }
      catch (Exception e)
      {
        DebugLog.errorThrowable(TAG, "ex " + configuration.toString(), e);
        DebugLog.debug(TAG, configuration.toString() + " getBoolean defaultValue " + value);
      }
    }
    return value;
  }
  
  public int getInt(Configurations.CONFIGURATIONS configuration, int defaultValue)
  {
    int value = defaultValue;
    if (fetchSucceeded)
    {
      try
      {
        // Remote values are read as strings and parsed, so "12" gives 12. A non-numeric or empty
        // string throws and leaves defaultValue.
        value = Integer.parseInt(firebaseConfig.getString(configuration.name().toLowerCase()));
      }
      catch (Exception e)
      {
        DebugLog.errorThrowable(TAG, "Exception " + configuration.toString(), e);
      }
    }
    return value;
  }
}
