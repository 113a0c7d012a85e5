/*
 * Wraps Java reflection for building objects and calling methods. The declared variants look the
 * member up on exactly the given class, including non-public members, and force it accessible. The
 * public variants resolve through getMethod, which also finds inherited public methods. Checked
 * reflection exceptions go straight to the caller.
 */
package com.zenrivio.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflect {
    @SuppressWarnings("unchecked")
    public static final <T> T newInstance(Class<T> clazz, Class<?>[] parameterTypes, Object... args) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredConstructor searches only clazz itself, not its superclasses, and
        // setAccessible lets a private constructor run.
        Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }
    
    public static final Object invoke(Object instance, String methodName, Class<?>[] parameterTypes, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The lookup uses the runtime class of instance, so only public methods are found, and a
        // null instance throws NullPointerException here.
        return invokePublic(instance.getClass(), methodName, parameterTypes, instance, args);
    }
    
    public static final Object invokePublic(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object instance, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = clazz.getMethod(methodName, parameterTypes);
        return method.invoke(instance, args);
    }
    
    public static final Object invokeStatic(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null receiver works because the target is expected to be static; if the method is an
        // instance method, invoke throws NullPointerException.
        return invokeDeclared(clazz, methodName, parameterTypes, null, args);
    }
    
    public static final Object invokeDeclared(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object instance, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(instance, args);
    }
}
