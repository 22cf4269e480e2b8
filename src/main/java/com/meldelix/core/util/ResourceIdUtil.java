package com.meldelix.core.util;

/**
 * Looks up resource ids by name in a generated R class.
 */
public class ResourceIdUtil {

    /**
     * @param className the R class to read, such as "com.example.R$drawable"
     * @param field the resource name
     * @return the resource id
     * @throws Exception when the class or the field does not exist
     */
    public static int getResourceId(String className, String field) throws Exception {
        // getInt(null) reads a static field, so no instance of the R class is needed.
        return Class.forName(className).getField(field).getInt(null);
    }
}
