/*
 * Wraps one public field, found by name through getField, and reads or writes it reflectively,
 * logging access failures instead of throwing them. With a null class the wrapper is empty: writes
 * do nothing, and reads give null, or the default for getInt.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField {
    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    private final Field mField;

    public ReflectionField(Class<?> clazz, String fieldname) {

        if (clazz == null) {
            mField = null;
        } else {
            try {
                mField = clazz.getField(fieldname);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * A stored value that is not an Integer, such as a Long, comes back as null and so falls to
     * defaultValue.
     */
    public int getInt(Object object, int defaultValue) {
        Integer value = getObjectOfType(object, Integer.class, null);

        return (value != null ? value : defaultValue);
    }

    /**
     * defaultValue is used only when the stored value is non-null and of the wrong type; a null
     * field value, a failed read or an empty wrapper all return null.
     */
    public <Type> Type getObjectOfType(Object object, Class<Type> clazz, Type defaultValue) {

        Object value = null;

        if (mField == null) {
            defaultValue = null;
        } else {
            try {
                value = mField.get(object);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error getting field " + this, e);
            }

            if ((value == null) || clazz.isInstance(value)) {
                defaultValue = clazz.cast(value);
            }
        }

        return (defaultValue);
    }

    public String getString(Object object, String defaultValue) {
        return getObjectOfType(object, String.class, defaultValue);
    }

    public boolean hasMethod() {
        return mField != null;
    }

    /**
     * Stores the first of the values in the field.
     */
    public void setObject(Object object, Object... values) {

        if (mField != null) {
            try {
                mField.set(object, values[0]);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error setting field " + this, e);
            }
        }
    }

    @Override
    public String toString() {
        return mField == null ? "<null>" : mField.getName();
    }
}
