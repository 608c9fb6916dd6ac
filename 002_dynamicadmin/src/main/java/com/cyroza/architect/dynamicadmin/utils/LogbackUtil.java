/*
 * Reads and changes logback logger levels through slf4j, and lists all loggers logback holds,
 * reporting each as a LogDO. Each method casts slf4j objects to logback's classes, so it works
 * only while isLogbackEnabled holds; otherwise the casts throw ClassCastException.
 */
package com.cyroza.architect.dynamicadmin.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.cyroza.architect.dynamicadmin.dataobject.LogDO;
import com.cyroza.architect.dynamicadmin.enumeration.LogType;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用logback，slf4j两个版本的日志
 */
public class LogbackUtil {
    /**
     * 改变日志级别
     *
     * @param logName
     * @param logLevel
     */
    public static boolean changeLogLevel(String logName, String logLevel) {
        Logger slf4jLogger = LoggerFactory.getLogger(logName);
        if (slf4jLogger == null) {
            return false;
        }
        // Level.toLevel falls back to ERROR for an unknown or null name. getLogger creates the
        // logger when it is absent, so any name can be set.
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) slf4jLogger;
        logger.setLevel(Level.toLevel(logLevel, Level.ERROR));
        return true;
    }

    /**
     * 获取日志级别
     *
     * @param logName
     * @return
     */
    public static String getLogLevel(String logName) {
        Logger slf4jLogger = LoggerFactory.getLogger(logName);
        if (slf4jLogger == null) {
            return null;
        }
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) slf4jLogger;
        // Null means the level is inherited from an ancestor rather than set on this logger.
        return logger.getLevel() == null ? null : logger.getLevel().toString();
    }

    public static boolean isLogbackEnabled() {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        Class<? extends ILoggerFactory> classType = iLoggerFactory.getClass();
        // With logback bound, slf4j's logger factory is the LoggerContext itself, which getLoggers
        // relies on when it casts.
        return "ch.qos.logback.classic.LoggerContext".equals(classType.getName());
    }

    public static List<LogDO> getLoggers() {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        LoggerContext loggerContext = (LoggerContext) iLoggerFactory;
        // getLoggerList includes the root logger along with every logger created so far.
        List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
        List<LogDO> allLoggers = Lists.newArrayList();
        for (ch.qos.logback.classic.Logger logger : loggers) {
            LogDO log = new LogDO();
            log.setName(logger.getName());
            log.setLevel(logger.getLevel()==null?null:logger.getLevel().toString());
            log.setLogType(LogType.LOGBACK);
            allLoggers.add(log);
        }
        return allLoggers;
    }

    public final static Logger logger = LoggerFactory.getLogger(LogbackUtil.class);
}
