package com.huawei.avenuesearch.utility;

/**
 * Runs a task when the JVM exits.
 */
public class ShutdownHookThread extends Thread {
    private ShutdownHookThread(Runnable runnable) {
        super(runnable, "ShutdownHook");
    }

    public static void register(Runnable runnable) {
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(runnable));
    }
}
