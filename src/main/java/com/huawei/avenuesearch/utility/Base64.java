/*
 * Builds one URL-safe Base64 encoder, without padding or line breaks, and one URL-safe decoder by
 * calling the JDK's non-public constructors through reflection, then shares them through static
 * methods. If one of the caught reflection errors occurs, the trace is printed and that field
 * stays null, so the matching encode or decode then throws NullPointerException.
 */
package com.huawei.avenuesearch.utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Base64 {
    private static java.util.Base64.Encoder encoder;
    private static java.util.Base64.Decoder decoder;

    static {
        Class clazz = null;
        try {
            clazz = Class.forName("java.util.Base64$Encoder");
            Constructor c = clazz.getDeclaredConstructor(boolean.class, byte[].class, int.class, boolean.class);
            c.setAccessible(true);
            // URL-safe alphabet, no line breaks, no padding
            encoder = (java.util.Base64.Encoder) c.newInstance(true, null, -1, false);
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            clazz = Class.forName("java.util.Base64$Decoder");
            Constructor c = clazz.getDeclaredConstructor(boolean.class, boolean.class);
            c.setAccessible(true);
            // URL-safe alphabet, not MIME
            decoder = (java.util.Base64.Decoder) c.newInstance(true, false);
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encoder and Decoder instances are thread-safe, so callers may share the returned objects.
     */
    public static java.util.Base64.Encoder getEncoder() {
        return encoder;
    }

    public static java.util.Base64.Decoder getDecoder() {
        return decoder;
    }

    public static String encode(byte[] bytes) {
        return encoder.encodeToString(bytes);
    }

    public static byte[] decode(String s) {
        // Input must use the URL-safe alphabet; this decoder throws IllegalArgumentException on
        // characters such as '+' or '/'.
        return decoder.decode(s);
    }
}
