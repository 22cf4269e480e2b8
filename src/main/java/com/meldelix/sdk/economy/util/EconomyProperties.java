/*
 * Loads economy.properties from the classpath and answers key lookups from it. The file is read
 * once, when getEconomyProperties is first called: the JVM runs the holder class's static
 * initializer lazily and under its class-init lock. If loading fails, properties stays null and
 * every lookup returns null.
 */
package com.meldelix.sdk.economy.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EconomyProperties {
    private final String LOG_TAG = "EconomyProperties";
    Properties properties;

    EconomyProperties(){
        properties = getProperties();
    }

    public static EconomyProperties getEconomyProperties(){
        return EconomyPropertiesHolder.instance;
    }

    private Properties getProperties(){
        Properties newProperties = new Properties();
        InputStream inputStream = null;
        try {
            // getResourceAsStream returns null when the resource is absent; that case is
            // handed to the IOException handler below.
            inputStream = getClass().getClassLoader().getResourceAsStream("economy.properties");
            if(inputStream == null){
                throw new IOException("economy.properties not found on classpath");
            }
            newProperties.load(inputStream);
        }catch (IOException exception){
            EconomyLog.w(LOG_TAG, "IOException when searching for property");
            // Nulling the set makes getPropertyValue answer null for every key, whether the file
            // is absent or the read failed partway.
            newProperties = null;
        }finally{
            if(inputStream != null){
                try{
                    inputStream.close();
                }catch(IOException closeException){
                    EconomyLog.w(LOG_TAG, "Closing null InputStream");
                    // A return inside finally replaces the normal result, so a failure while
                    // closing yields null even when load succeeded.
                    return null;
                }
            }
        }
        return newProperties;
    }

    public String getPropertyValue(String propertyKey){
        if(properties != null){
            return properties.getProperty(propertyKey);
        }
        return null;
    }

    /**
     * The holder idiom: instance is built only when this class is first touched, and the JVM
     * guarantees that happens once.
     */
    static class EconomyPropertiesHolder{
        static final EconomyProperties instance = new EconomyProperties();

        private EconomyPropertiesHolder(){}
    }
}
