/*
 * Wraps one public constructor, chosen by parameter types, so callers can create instances of a
 * class loaded by name. A null class gives an empty wrapper whose invoke returns null, so optional
 * classes need no null checks by callers.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionConstructor {
    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    private final Constructor<?> mConstructor;

    /**
     * getConstructor only finds public constructors; when none matches, the checked exception is
     * rethrown as IllegalArgumentException.
     */
    public ReflectionConstructor(Class<?> clazz, Class<?>... parameterTypes) {

        if (clazz == null) {
            mConstructor = null;
        } else {
            try {
                mConstructor = clazz.getConstructor(parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public boolean hasConstructor() {
        return mConstructor != null;
    }

    /**
     * Returns null when there is no constructor or construction fails; each failure is logged with
     * the class name from toString.
     */
    public Object invoke(Object... initargs) {

        Object object = null;

        if (mConstructor != null) {
            try {
                object = mConstructor.newInstance(initargs);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "error calling constuctor " + this, e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error calling constuctor " + this, e);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "error calling constuctor " + this, e);
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "error calling constuctor " + this, e);
            }
        }

        return (object);
    }

    @Override
    public String toString() {
        return mConstructor == null ? "<null>" : mConstructor.getDeclaringClass().getName();
    }
}
