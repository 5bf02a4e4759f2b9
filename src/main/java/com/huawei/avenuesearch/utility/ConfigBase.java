/*
 * Keeps one loaded configuration map per path, read by ConfigReader on first request, with every
 * access synchronized. If reading throws IOException, the trace is printed and configMap stays
 * null, so later calls on that instance throw NullPointerException.
 */
package com.huawei.avenuesearch.utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigBase {
    private static Map<String, ConfigBase> instanceMap = null;
    Map<String, Object> configMap;

    protected ConfigBase(String configPath) {
        try {
            configMap = ConfigReader.readFileAsMap(configPath, ConfigReader.FileType.AUTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same path string always returns the same cached instance, including one whose load
     * failed.
     */
    public static synchronized ConfigBase getInstance(String path) {
        if (instanceMap == null) {
            instanceMap = new HashMap<>();
        }
        ConfigBase configBase = instanceMap.get(path);
        if (configBase == null) {
            configBase = new ConfigBase(path);
            instanceMap.put(path, configBase);
        }
        return configBase;
    }

    public synchronized Object getRaw(String key) {
        return configMap.get(key);
    }

    public synchronized String get(String key) {
        Object o = configMap.get(key);
        if (o == null)
            return null;
        return o.toString();
    }

    /**
     * The cast is unchecked, so a stored value of another type surfaces as ClassCastException
     * where the caller uses the result, not here.
     */
    public synchronized <T> T get(String key, T defaultValue) {
        Object o = configMap.get(key);
        if (o == null) {
            return defaultValue;
        }
        return (T)o;
    }

    public synchronized <T> T getAs(String key) {
        return (T) configMap.get(key);
    }

    public synchronized <T> void put(String key, T value) {
        configMap.put(key, value);
    }

    public synchronized void putAll(Map<String, Object> map) { configMap.putAll(map); }

    public synchronized boolean contains(String key) {
        return configMap.containsKey(key);
    }
}
