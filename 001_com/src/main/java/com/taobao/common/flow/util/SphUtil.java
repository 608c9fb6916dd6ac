package com.taobao.common.flow.util;

public class SphUtil {

    /**
     * Runs the task on a new daemon thread, so it never keeps the JVM alive.
     */
    public static void execute(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
