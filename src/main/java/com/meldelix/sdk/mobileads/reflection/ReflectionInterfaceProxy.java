/*
 * Base for handlers that implement an interface known only as a Class at runtime. The constructor
 * builds a java.lang.reflect.Proxy for that interface with this object as its handler, so every
 * call on the proxy lands in the subclass's invoke. The helpers unpack the untyped args array,
 * falling back to defaults for missing or mistyped entries. A null interface class creates no
 * proxy, and getInterfaceImplementation then returns null.
 */
package com.meldelix.sdk.mobileads.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class ReflectionInterfaceProxy implements InvocationHandler {

    private final Object mInterfaceImplementation;

    public ReflectionInterfaceProxy(Class<?> interfaceClass) {
        if (interfaceClass != null) {
            mInterfaceImplementation = Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                                                              new Class<?>[] {
                                                                  interfaceClass
                                                              }, this);
        } else {
            mInterfaceImplementation = null;
        }
    }

    /**
     * A null args array, an index past its end, or a null or mistyped entry all yield
     * defaultValue; for example, args {"5"} read at index 0 as Integer.class gives the default.
     */
    protected <Type> Type getArgOfType(Object[] args, int argNum, Class<Type> clazz, Type defaultValue) {

        Type value = defaultValue;

        if ((args != null) && (args.length > argNum)) {
            if (clazz.isInstance(args[argNum])) {
                value = clazz.cast(args[argNum]);
            }
        }

        return (value);
    }

    protected boolean getBooleanArg(Object[] args, int argNum, boolean defaultValue) {
        Boolean value = getArgOfType(args, argNum, Boolean.class, null);

        return (value != null ? value : defaultValue);
    }

    protected int getIntArg(Object[] args, int argNum, int defaultValue) {
        Integer value = getArgOfType(args, argNum, Integer.class, null);

        return (value != null ? value : defaultValue);
    }

    public Object getInterfaceImplementation() {
        return mInterfaceImplementation;
    }

    protected String getStringArg(Object[] args, int argNum, String defaultValue) {
        return getArgOfType(args, argNum, String.class, defaultValue);
    }

    /**
     * Compares class identity, so a subtype does not match, and neither does a boxed type against
     * its primitive (Integer.class against int.class).
     */
    protected boolean isParameterOfType(Class<?>[] parameterTypes, int index, Class<?> expected) {
        return ((parameterTypes != null) && (parameterTypes.length > index) && (parameterTypes[index] == expected));
    }

    @Override
    public String toString() {
        return mInterfaceImplementation == null ? "<null>" : mInterfaceImplementation.getClass().getSimpleName();
    }
}
