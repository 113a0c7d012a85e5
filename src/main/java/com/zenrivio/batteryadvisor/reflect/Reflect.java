package com.zenrivio.batteryadvisor.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflect {

	/**
	 * @param className the full class name
	 * @param fieldName the name of static field
	 * @return Field's value (field is still static)
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 */
	public static Object getStaticField(String className, String fieldName) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
		Class classObj = Class.forName(className);
		// Field.get ignores its argument for static fields, so passing the Class object works.
		// getDeclaredField does not find inherited fields, and non-public fields throw
		// IllegalAccessException.
		return classObj.getDeclaredField(fieldName).get(classObj);
		
	}
	
	/**
	 * @param obj the object to check  
	 * @param methodName The name of method
	 * @param params the parameter to sent
	 * @param argClass the class of the parameters
	 * @return the return parameter
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethod(Object obj, String methodName, Object[] params, Class<?>[] argClass) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class classObj = obj.getClass();  //The class object for the instance
		// getMethod finds only public methods, including inherited ones, and the parameter types
		// must match exactly.
		Method tempmethod = classObj.getMethod(methodName, argClass);
		return tempmethod.invoke(obj, params);
	}

	/**
	 * @param className the full class name
	 * @param methodName The name of method
	 * @param params the parameter to sent
	 * @param argClass the class of the parameters
	 * @return the return parameter
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */	
	public static Object invokeStaticMethod(String className, String methodName, Object[] params, Class<?>[] argClass) throws IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		Class classObj = Class.forName(className);
		Method tempmethod = classObj.getMethod(methodName, argClass);
		// For a static method invoke ignores the receiver, so the Class object is passed only to
		// fill the slot.
		return tempmethod.invoke(classObj, params);
	}

}
