package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Uses reflection to access internal serialization methods that create instances without running the
 * class's own constructors.
 */
public final class ReflectionFactory
{
	private static Method newInputStreamInstance;

	private static Method getConstructorId;
	private static Method newInstanceById;
	private static Method getConstructorIdLong;
	private static Method newInstanceByLong;
	
	static
	{
		try
		{
			newInputStreamInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
			newInputStreamInstance.setAccessible(true);
		}
		catch(Exception ignored){}
		
		try
		{
			newInstanceById = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, Integer.TYPE);
			newInstanceById.setAccessible(true);

			getConstructorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
			getConstructorId.setAccessible(true);
		}
		catch(Exception ignored){}

		try
		{
			newInstanceByLong = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, Long.TYPE);
			newInstanceByLong.setAccessible(true);

			getConstructorIdLong = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
			getConstructorIdLong.setAccessible(true);
		}
		catch(Exception ignored){}

	}
	
	/**
	 * Creates an instance of {@code clazz}, falling back on older internal methods if needed
	 * @param clazz  The class to create an instance of
	 * @param superClass  the superclass hosting the default constructor
	 * @return an instance of the clazz created without calling {@code clazz}'s default constructor
	 * @throws IllegalAccessException  wraps any exception that crops up when invoking internal methods
	 * @throws InvocationTargetException  wraps any exception that crops up when invoking internal methods
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> clazz, Class<? super T> superClass) throws IllegalAccessException, InvocationTargetException {
		if (newInputStreamInstance != null) {
			return (T) newInputStreamInstance.invoke(null, clazz, superClass);
		} else if (getConstructorId != null) {
			int id = (int)getConstructorId.invoke(null, Object.class);
			return (T) newInstanceById.invoke(null, clazz, id);
			
		} else {
			long id = (long)getConstructorIdLong.invoke(null, Object.class);
			return (T) newInstanceByLong.invoke(null, clazz, id);
		}
	}
	
	/**
	 * Sets the values of all fields in {@code dst} to the values of the corresponding fields in {@code src} without calling any constructors.  Static
	 * fields are not modified by this method.
	 * @param dst  the object to set all fields in
	 * @param src  the object to copy all fields from
	 * @param clazz  the class whose declared fields are copied
	 */
	public static <T> void copyFields(T dst, T src, Class<T> clazz) {
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					f.set(dst, f.get(src));
				} catch (Exception e) {
					if(DebugLog.isLoggable("ReflectionFactory", Log.WARN)) {
						DebugLog.warnThrowable("ReflectionFactory", "copy(" + dst + ", " + src + ", " + clazz + ")", e);
					}
				}
			}
		}
	}
}
