/*
 * Persists the registration flag and user id in a storage named "firebase" through a lazily
 * created singleton; each setter commits its single value right away.
 */
package com.zenrivio.fbreport;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;

public class RegistrationPrefs
  extends SharedPrefsStorage
{
  private static RegistrationPrefs instance = null;
  private final String registerKey = "userRegister";
  
  private RegistrationPrefs(Context paramContext)
  {
    super(paramContext, "firebase");
  }
  
  public static RegistrationPrefs getInstance(Context paramContext)
  {
    if (instance == null) {
      instance = new RegistrationPrefs(paramContext);
    }
    return instance;
  }
  
  public void setRegistered(boolean paramBoolean)
  {
    edit().putBoolean("userRegister", paramBoolean).commit();
  }
  
  public void setUserId(String paramString)
  {
    edit().putString("user_id", paramString).commit();
  }
}
