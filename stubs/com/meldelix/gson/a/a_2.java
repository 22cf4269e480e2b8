package com.meldelix.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the repackaged Gson's field-name annotation under the hidden name the code gives
 * it: {@code a} is the JSON name of the field. {@link com.meldelix.gson.ar} reads it when handing
 * on to Gson (as Gson's own SerializedName).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {
    String a();
}
