/*
 * Plain serializable bean of six thread-pool figures with no logic of its own. Every field starts
 * at zero until its setter runs.
 */
package com.cyroza.architect.dynamicadmin.dataobject;

import java.io.Serializable;

/**
 * dubbo线程池的状态
 */
public class ExecutorDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each setter stores its value as given; nothing checks that the active count stays within the
     * pool sizes, or that completed tasks stay within the task count.
     */
    private int activeCount;

    private long completedTaskCount;

    private int corePoolSize;

    private int maximumPoolSize;

    private int queueSize;

    private long taskCount;

    public int getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public long getCompletedTaskCount() {
        return completedTaskCount;
    }

    public void setCompletedTaskCount(long completedTaskCount) {
        this.completedTaskCount = completedTaskCount;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(long taskCount) {
        this.taskCount = taskCount;
    }
}
