package com.meldelix.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldelix.gson.a.a_2;

import java.lang.reflect.Field;

/**
 * Stand-in for the repackaged Gson under the hidden name the code gives it; hands on to Gson.
 * {@code a(Object)} writes the object as JSON, naming each field by its {@link a_2} annotation.
 */
public class ar {
    private final Gson mGson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            a_2 name = field.getAnnotation(a_2.class);
            return (name != null) ? name.a() : FieldNamingPolicy.IDENTITY.translateName(field);
        }
    }).create();

    public String a(Object object) {
        return mGson.toJson(object);
    }
}
