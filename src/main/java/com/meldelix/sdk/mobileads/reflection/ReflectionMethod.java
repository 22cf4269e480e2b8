/*
 * Wraps one public method, found through getMethod by name and parameter types, and invokes it on
 * a target object, logging failures and turning them into null results. Typed variants cast the
 * raw result and use the caller's default when it has another type. On a null result,
 * invokeBoolean and invokeInt fall back to their defaults, while invokeString returns null. A null
 * class makes an empty wrapper whose typed calls return null or the primitive defaults.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    public static final String Instantiate = "instantiate";

    private final Method mMethod;

    /**
     * getMethod also finds inherited public methods; when none matches, the checked exception is
     * rethrown as IllegalArgumentException.
     */
    public ReflectionMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {

        if (clazz == null) {
            mMethod = null;
        } else {
            try {
                mMethod = clazz.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public boolean hasMethod() {
        return mMethod != null;
    }

    public boolean invokeBoolean(Object object, boolean defaultValue, Object... args) {
        Boolean value = invokeObjectOfType(object, Boolean.class, null, args);

        return (value != null ? value : defaultValue);
    }

    public int invokeInt(Object object, int defaultValue, Object... args) {
        Integer value = invokeObjectOfType(object, Integer.class, null, args);

        return (value != null ? value : defaultValue);
    }

    /**
     * Pass null as object for static methods. A failure thrown by the target or an access failure
     * is logged and gives null, the same result as a void method or an empty wrapper.
     */
    public Object invokeObject(Object object, Object... args) {

        Object value = null;

        if (mMethod != null) {
            try {
                value = mMethod.invoke(object, args);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
            }
        }

        return (value);
    }

    /**
     * Example: a method that returns the String "true", called through invokeBoolean, fails the
     * Boolean check here, so null comes back and invokeBoolean uses its default.
     */
    public <Type> Type invokeObjectOfType(Object object, Class<Type> clazz, Type defaultValue, Object... args) {

        if (mMethod == null) {
            defaultValue = null;
        } else {
            Object value = invokeObject(object, args);
            if ((value == null) || clazz.isInstance(value)) {
                defaultValue = clazz.cast(value);
            }
        }

        return (defaultValue);
    }

    public String invokeString(Object object, String defaultValue, Object... args) {
        return invokeObjectOfType(object, String.class, defaultValue, args);
    }

    @Override
    public String toString() {
        return mMethod == null ? "<null>" : mMethod.getName();
    }
}
