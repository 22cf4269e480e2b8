/*
 * Looks up a class by name through the loader that loaded ReflectionClass, returning null and
 * logging an error when no such class is found.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

public class ReflectionClass {

    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    private ReflectionClass() {

    }

    public static Class<?> load(String className) {

        Class<?> c = null;
        try {
            c = ReflectionClass.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, className + " could not be found");
        }

        return c;
    }

}
