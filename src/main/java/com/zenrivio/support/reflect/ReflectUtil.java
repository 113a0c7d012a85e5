/*
 * Looks up classes, public methods and public fields by names held in ContextInstaller, calling
 * Class.getMethod and Class.getField themselves through reflection. The Method handles for those
 * lookups are resolved once in the static initializer, and the Object overloads search the
 * argument's runtime class.
 */
package com.zenrivio.support.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtil {
    
    private static Method constructorLookup;
    
    private static Method methodLookup;
    
    private static Method fieldLookup;
    
    private static Method declaredMethodLookup;
    
    private static Method declaredFieldLookup;
    
    private static Method setAccessibleMethod;
    static {
        // Exceptions from these lookups are caught, so class initialization does not fail; a
        // handle whose lookup threw stays null.
        try {
            constructorLookup = Class.class.getMethod(new ContextInstaller("getConstructor").decode(), Class[].class);
            methodLookup = Class.class.getMethod(new ContextInstaller("getMethod").decode(), String.class, Class[].class);
            fieldLookup = Class.class.getMethod(new ContextInstaller("getField").decode(), String.class);

            constructorLookup = Class.class.getMethod(new ContextInstaller("getDeclaredConstructor").decode(), Class[].class);
            declaredMethodLookup = Class.class.getMethod(new ContextInstaller("getDeclaredMethod").decode(), String.class, Class[].class);
            declaredFieldLookup = Class.class.getMethod(new ContextInstaller("getDeclaredField").decode(), String.class);
            
            setAccessibleMethod = AccessibleObject.class.getMethod(new ContextInstaller("setAccessible").decode(), boolean.class);
            
        }catch(Exception e){
            
        }
    }
    
    /**
     * Decodes the name and loads it with Class.forName; the cast to Class<T> is unchecked, so a
     * wrong T fails only where the class is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(ContextInstaller name) throws ClassNotFoundException {
        return (Class<T>) Class.forName(name.decode());
    }
    
    /**
     * Goes through Class.getMethod, so only public methods, inherited ones included, are found; a
     * missing method comes back as InvocationTargetException wrapping NoSuchMethodException.
     */
    public static Method findMethod(Class<?> clazz, ContextInstaller name, Class<?>... params) throws IllegalAccessException, InvocationTargetException {
        return (Method) methodLookup.invoke(clazz, name.decode(), params);
    }
    
    /**
     * Searches the runtime class of object, which can be a subclass of its declared type, such as
     * the concrete PackageManager implementation.
     */
    public static Method findMethod(Object object, ContextInstaller name, Class<?>... params) throws IllegalAccessException, InvocationTargetException {
        return findMethod(object.getClass(), name, params);
    }
    
    /**
     * Goes through Class.getField, so only public fields, inherited ones included, are found; a
     * missing field comes back as InvocationTargetException wrapping NoSuchFieldException.
     */
    public static Field findField(Class<?> clazz, ContextInstaller name) throws IllegalAccessException, InvocationTargetException {
        return (Field) fieldLookup.invoke(clazz, name.decode());
    }

    public static Field findField(Object object, ContextInstaller name) throws IllegalAccessException, InvocationTargetException {
        return findField(object.getClass(), name);
    }
}
