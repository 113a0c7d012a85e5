package io.fabric.sdk.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActivityLifecycleManager {
   private final CallbackRegistry registry;

   public ActivityLifecycleManager(Context context) {
      Application application = (Application)context.getApplicationContext();
      // registerActivityLifecycleCallbacks exists from API 14. Below that the registry stays null,
      // register returns false and unregister does nothing.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         this.registry = new ActivityLifecycleManager.CallbackRegistry(application);
      } else {
         this.registry = null;
      }
   }

   public boolean register(ActivityLifecycleManager.ActivityLifecycleListener listener) {
      boolean registered;
      if(this.registry != null && this.registry.register(listener)) {
         registered = true;
      } else {
         registered = false;
      }

      return registered;
   }

   public void unregister() {
      if(this.registry != null) {
         this.registry.unregisterAll();
      }

   }

   private static class CallbackRegistry {
      private final Application application;
      /**
       * Holds every wrapper this registry registered, so unregisterAll removes exactly those from
       * the application.
       */
      private final Set callbacks = new HashSet();

      CallbackRegistry(Application application) {
         this.application = application;
      }

      /**
       * Only reached through a non-null registry, which means API 14 or higher.
       */
      @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      private void unregisterAll() {
         Iterator iterator = this.callbacks.iterator();

         while(iterator.hasNext()) {
            android.app.Application.ActivityLifecycleCallbacks callback = (android.app.Application.ActivityLifecycleCallbacks)iterator.next();
            this.application.unregisterActivityLifecycleCallbacks(callback);
         }

      }

      @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      private boolean register(final ActivityLifecycleManager.ActivityLifecycleListener listener) {
         boolean registered;
         if(this.application != null) {
            // Each call makes a new wrapper. Registering one listener twice gives two callbacks
            // and double delivery.
            android.app.Application.ActivityLifecycleCallbacks callback = new android.app.Application.ActivityLifecycleCallbacks() {
               public void onActivityCreated(Activity activity, Bundle bundle) {
                  listener.onActivityCreated(activity, bundle);
               }

               public void onActivityDestroyed(Activity activity) {
                  listener.onActivityDestroyed(activity);
               }

               public void onActivityPaused(Activity activity) {
                  listener.onActivityPaused(activity);
               }

               public void onActivityResumed(Activity activity) {
                  listener.onActivityResumed(activity);
               }

               public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                  listener.onActivitySaveInstanceState(activity, bundle);
               }

               public void onActivityStarted(Activity activity) {
                  listener.onActivityStarted(activity);
               }

               public void onActivityStopped(Activity activity) {
                  listener.onActivityStopped(activity);
               }
            };
            this.application.registerActivityLifecycleCallbacks(callback);
            this.callbacks.add(callback);
            registered = true;
         } else {
            registered = false;
         }

         return registered;
      }
   }

   /**
    * Every method is an empty default, so subclasses override only the events they need.
    */
   public abstract static class ActivityLifecycleListener {
      public void onActivityCreated(Activity activity, Bundle bundle) {
      }

      public void onActivityDestroyed(Activity activity) {
      }

      public void onActivityPaused(Activity activity) {
      }

      public void onActivityResumed(Activity activity) {
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      }

      public void onActivityStarted(Activity activity) {
      }

      public void onActivityStopped(Activity activity) {
      }
   }
}
