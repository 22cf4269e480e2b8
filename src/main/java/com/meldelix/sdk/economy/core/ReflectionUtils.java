/*
 * Writes values into named fields of an object through reflection, including private and final
 * fields, as Session.readObject does when it restores its final fields. Each setter passes lookup
 * and access exceptions to its caller.
 */
package com.meldelix.sdk.economy.core;

import java.lang.reflect.Field;

class ReflectionUtils {

	private static Field getAccessibleField(Object instance, String fieldName) throws NoSuchFieldException
	{
		Class<? extends Object> clazz = instance.getClass();
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}

	public static void setIntField(Object instance, String fieldName, int value) throws IllegalAccessException, NoSuchFieldException
	{
		getAccessibleField(instance, fieldName).setInt(instance, value);
	}

	public static void setLongField(Object instance, String fieldName, long value) throws IllegalAccessException, NoSuchFieldException
	{
		getAccessibleField(instance, fieldName).setLong(instance, value);
	}

	public static void setObjectField(Object instance, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException
	{
		getAccessibleField(instance, fieldName).set(instance, value);
	}
}
