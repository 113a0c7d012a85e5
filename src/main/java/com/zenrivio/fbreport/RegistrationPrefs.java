/*
 * Stores the anonymous sign-in outcome, a registered flag and a user id, in the preference store
 * named firebase, through one lazily created instance.
 */
package com.zenrivio.fbreport;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;

public class RegistrationPrefs
  extends SharedPrefsStorage
{
  private static RegistrationPrefs instance = null;
  private final String registerKey = "userRegister";
  
  private RegistrationPrefs(Context context)
  {
    super(context, "firebase");
  }
  
  public static RegistrationPrefs getInstance(Context context)
  {
    if (instance == null) {
      instance = new RegistrationPrefs(context);
    }
    return instance;
  }
  
  public void setRegistered(boolean registered)
  {
    // Written under userRegister, separately from user_id, so each setter commits on its own.
    edit().putBoolean("userRegister", registered).commit();
  }
  
  public void setUserId(String userId)
  {
    edit().putString("user_id", userId).commit();
  }
}
