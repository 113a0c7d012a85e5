/*
 * Builds intents for this app: explicit ones for a class, and action intents limited to the app's
 * package. When the framework attribute IntentFilterByScheme is true, action intents also carry a
 * data URI whose scheme is the package name. That flag is read once per process and cached in the
 * static fields.
 */
package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.attributes.AttributesManagerDelegate;

public class IntentHelper {

    private static Boolean intentFilterByScheme = null;
    private static Uri schemeUri = null;
    
    public static Intent createPackageIntent(Context context, String action) {       
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // A null flag means the attribute has not been read yet, so the lookup runs. Once the flag
        // is false, later calls skip applyIntentData entirely.
        if(intentFilterByScheme == null || intentFilterByScheme) {
            applyIntentData(context, intent);
        }
        return intent;
    }
    
    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        return intent;
    }
    
    private static void applyIntentData(Context context, Intent intent) {
        synchronized (IntentHelper.class) {
            if (intentFilterByScheme == null) {
                intentFilterByScheme = new AttributesManagerDelegate(context).openAttributes(
                        "com.zenrivio.framework").getBoolean("IntentFilterByScheme", false);
                
                if (intentFilterByScheme) {
                    schemeUri = Uri.fromParts(context.getPackageName(), "", null);
                }
            }
        }
        
        if(schemeUri != null) {
            intent.setData(schemeUri);
        }
    }
}
