/*
 * Signs the app in anonymously with Firebase Auth and mirrors the outcome into the registration
 * preferences. init must run first, because it sets the preferences and auth fields that both
 * callbacks use. Both the auth state listener and the sign-in completion write the same two
 * values, and an empty id goes with unregistered.
 */
package com.zenrivio.fbreport;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zenrivio.debug.DebugLog;

public final class SilentRegistration
  implements OnCompleteListener<AuthResult>, FirebaseAuth.AuthStateListener
{
  public static SilentRegistration instance = new SilentRegistration();
  Context context;
  RegistrationPrefs registrationPrefs;
  private FirebaseAuth firebaseAuth;
  
  private SilentRegistration() {}
  
  public void init(Context context)
  {
    this.context = context.getApplicationContext();
    registrationPrefs = RegistrationPrefs.getInstance(this.context);
    firebaseAuth = FirebaseAuth.getInstance();
    // Registered only after registrationPrefs is set, because the listener can be called soon
    // after it is added.
    firebaseAuth.addAuthStateListener(this);
    firebaseAuth.signInAnonymously().addOnCompleteListener(this);
  }
  
  // auth state listener callback
  @Override
  public void onAuthStateChanged(FirebaseAuth auth)
  {
    FirebaseUser user = auth.getCurrentUser();
    if (user != null)
    {
      DebugLog.debug("SilentRegistration", "onAuthStateChanged:signed_in:" + user.getUid());
      registrationPrefs.setRegistered(true);
      registrationPrefs.setUserId(user.getUid());
    }
    else
    {
      DebugLog.debug("SilentRegistration", "onAuthStateChanged:signed_out");
      registrationPrefs.setRegistered(false);
      registrationPrefs.setUserId("");
    }
  }
  
  @Override
  public void onComplete(Task<AuthResult> task)
  {
    // A failed or null task marks the user as unregistered, so the last of the two callbacks to
    // run decides the stored values.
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
      // Reached only on success, where the result carries the signed-in user.
      registrationPrefs.setUserId(task.getResult().getUser().getUid());
    }
  }
}
