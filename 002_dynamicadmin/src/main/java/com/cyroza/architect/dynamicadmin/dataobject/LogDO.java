/*
 * Serializable bean naming one logger with its level and a LogType, set and read through plain
 * accessors.
 */
package com.cyroza.architect.dynamicadmin.dataobject;

import com.cyroza.architect.dynamicadmin.enumeration.LogType;

import java.io.Serializable;

/**
 * 日志的名字,级别和类型
 */
public class LogDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Kept as free text, so any string set here is stored unchecked.
     */
    private String level;

    private LogType logType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }
}
