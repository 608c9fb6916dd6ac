/*
 * Builds plain-text reports from the platform management beans: heap, non-heap and per-pool memory
 * usage, and thread dumps of either all live threads or only the deadlocked ones. Both thread
 * reports go through the private format method. For each thread it writes a header with the
 * thread's state and the lock it waits on, then each stack frame followed by the monitors taken at
 * that frame, then any synchronizers the thread holds. The methods keep no state and read the JVM
 * afresh on every call.
 */
package com.cyroza.architect.dynamicadmin.utils;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * 从java.lang.management读取内存和线程的信息
 */
public class MXBeanUtil {

    /**
     * 堆,非堆和每个内存池的使用情况
     */
    public static String getJVM() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        StringBuilder sb = new StringBuilder();
        sb.append("heap: ").append(memory.getHeapMemoryUsage()).append('\n');
        sb.append("non-heap: ").append(memory.getNonHeapMemoryUsage()).append('\n');
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // A pool that is no longer valid reports null usage, and appending that null writes
            // the text "null" rather than failing.
            sb.append(pool.getName()).append(": ").append(pool.getUsage()).append('\n');
        }
        return sb.toString();
    }

    /**
     * 所有线程的状态,堆栈和锁
     */
    public static String dumpThread() {
        // Both flags are true so that locked monitors and ownable synchronizers are filled in;
        // format prints its lock lines from them.
        return format(ManagementFactory.getThreadMXBean().dumpAllThreads(true, true));
    }

    /**
     * 死锁的线程和堆栈
     */
    public static String findDeadlockedThreads() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long[] ids = threads.findDeadlockedThreads();
        // The bean returns null rather than an empty array when no thread is deadlocked, so that
        // case gets a fixed line and never reaches format.
        if (ids == null) {
            return "no deadlocked threads\n";
        }
        return format(threads.getThreadInfo(ids, true, true));
    }

    private static String format(ThreadInfo[] infos) {
        StringBuilder sb = new StringBuilder();
        for (ThreadInfo info : infos) {
            sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ')
                    .append(info.getThreadState());
            // The lock name and owner are null unless the thread is blocked or waiting, so each
            // part is printed only when present.
            if (info.getLockName() != null) {
                sb.append(" on ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
            }
            sb.append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                sb.append("\tat ").append(stack[i]).append('\n');
                // A monitor is printed under the frame whose index equals its locked stack depth.
                // A depth of 0 lands right below the top frame. The monitor list is scanned once
                // per frame.
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    if (monitor.getLockedStackDepth() == i) {
                        sb.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            // Ownable synchronizers carry no frame depth, so they are listed once after the whole
            // stack.
            for (LockInfo lock : info.getLockedSynchronizers()) {
                sb.append("\t- locked ").append(lock).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
