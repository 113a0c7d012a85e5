package com.zenrivio.fbreport;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.zenrivio.debug.DebugLog;

/**
 * Singleton that mirrors the current sign-in state into RegistrationPrefs. init must run before
 * any callback arrives, because the callbacks use the prefs.
 */
public final class SilentRegistration
  implements OnCompleteListener<com.google.firebase.auth.a>, FirebaseAuth.a
{
  public static SilentRegistration instance = new SilentRegistration();
  Context context;
  RegistrationPrefs registrationPrefs;
  private FirebaseAuth firebaseAuth;
  
  private SilentRegistration() {}
  
  public void init(Context paramContext)
  {
    context = paramContext.getApplicationContext();
    registrationPrefs = RegistrationPrefs.getInstance(context);
    firebaseAuth = FirebaseAuth.a();
    firebaseAuth.a(this);
    // Starts the sign-in; its result arrives in onComplete. An auth state change arrives
    // separately in the other callback.
    firebaseAuth.c().addOnCompleteListener(this);
  }
  
  // auth state listener callback
  @Override
  public void a(FirebaseAuth paramFirebaseAuth)
  {
    com.google.firebase.auth.b user = paramFirebaseAuth.b();
    if (user != null)
    {
      DebugLog.debug("SilentRegistration", "onAuthStateChanged:signed_in:" + user.d());
      registrationPrefs.setRegistered(true);
      registrationPrefs.setUserId(user.d());
    }
    else
    {
      DebugLog.debug("SilentRegistration", "onAuthStateChanged:signed_out");
      registrationPrefs.setRegistered(false);
      // When signed out, the user id is stored as an empty string rather than removed.
      registrationPrefs.setUserId("");
    }
  }
  
  @Override
  public void onComplete(Task<com.google.firebase.auth.a> task)
  {
    // A null or failed task is treated as signed out.
    if ((task == null) || (!task.isSuccessful()))
    {
      DebugLog.debug("SilentRegistration", "onComplete:signed_out");
      registrationPrefs.setRegistered(false);
      registrationPrefs.setUserId("");
    }
    else
    {
      DebugLog.debug("SilentRegistration", "onComplete:signed_in");
      registrationPrefs.setRegistered(true);
      registrationPrefs.setUserId(task.getResult().a().d());
    }
  }
}
