package com.elmetor.analytics.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.lang.reflect.InvocationTargetException;

public class Utility {

    /**
     * Creates a new object of type specified by className through its (Context, IConfiguration) constructor
     * @param <T>           type of object to be created
     * @param className     full name of the class
     * @param context       first constructor argument
     * @param configuration second constructor argument
     * @return new object for className
     * @throws ClassNotFoundException        if a class with the name could not be found
     * @throws IllegalAccessException        if the constructor is not accessible
     * @throws InstantiationException        if this Class represents an abstract class
     * @throws NoSuchMethodException         if matching parameters is not present
     * @throws InvocationTargetException     if the constructor throws an exception
     */

    public static <T> T createObject(String className, Context context, IConfiguration configuration)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        // The class needs a public constructor taking exactly (Context, IConfiguration), because
        // getConstructor only sees public constructors.
        Class<?> classType = Class.forName(className);
        java.lang.reflect.Constructor constructor = classType.getConstructor(Context.class, IConfiguration.class);
        return (T) constructor.newInstance(context, configuration);

    }


    public static void saveStringDataFromSharedPref(Context context, final String strSharedPrefName, final String key, final String value) {
        // apply writes to disk asynchronously; the in-memory value is visible right away.
        SharedPreferences preferenceManager = context.getSharedPreferences(strSharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceManager.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringDataFromSharedPref(Context context, final String strSharedPrefName, final String key) {
        SharedPreferences preferenceManager = context.getSharedPreferences(strSharedPrefName, Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return preferenceManager.getString(key, null);
    }

}
