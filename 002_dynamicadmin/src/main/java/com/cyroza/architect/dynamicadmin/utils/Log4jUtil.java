/*
 * Reads and changes log4j 1.x logger levels by name, and lists every logger log4j currently knows,
 * reporting each as a LogDO. isLog4jEnabled tells whether slf4j is bound to log4j, which callers
 * can check before using this class rather than its logback counterpart.
 */
package com.cyroza.architect.dynamicadmin.utils;

import com.cyroza.architect.dynamicadmin.dataobject.LogDO;
import com.cyroza.architect.dynamicadmin.enumeration.LogType;
import com.google.common.collect.Lists;

import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * 使用log4j，slf4j两个版本的日志
 */
public class Log4jUtil {

    /**
     * 改变日志级别
     *
     * @param logName
     * @param logLevel
     */
    public static boolean changeLogLevel(String logName, String logLevel) {
        // slf4j's log4j binding wraps the logger in an adapter, so it is taken from log4j itself.
        org.apache.log4j.Logger logger = getLog4jLogger(logName);
        // An unknown or null level name falls back to ERROR, so "verbose" sets ERROR instead of
        // failing; the method always reports true.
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
        org.apache.log4j.Logger logger = getLog4jLogger(logName);
        // Null means no level was set on this logger itself, so it inherits its parent's level.
        return logger.getLevel() == null ? null : logger.getLevel().toString();
    }

    /**
     * "root" names the root logger.
     */
    private static org.apache.log4j.Logger getLog4jLogger(String logName) {
        // LogManager.getLogger creates the logger if it does not exist yet, so any name can be set
        // or queried.
        return "root".equals(logName) ? LogManager.getRootLogger() : LogManager.getLogger(logName);
    }

    public static boolean isLog4jEnabled() {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        Class<? extends ILoggerFactory> classType = iLoggerFactory.getClass();
        // Matching by class name needs no compile-time reference to the binding's factory class.
        return "org.slf4j.impl.Log4jLoggerFactory".equals(classType.getName());
    }

    public static List<LogDO> getLoggers() {
        List<LogDO> allLoggers = Lists.newArrayList();
        // log4j leaves the root logger out of this enumeration, so the root never appears in the
        // result.
        Enumeration<?> loggers = LogManager.getCurrentLoggers();
        if (loggers != null) {
            while (loggers.hasMoreElements()) {
                Object obj = loggers.nextElement();
                if (obj instanceof org.apache.log4j.Logger) {
                    org.apache.log4j.Logger logger = (org.apache.log4j.Logger) obj;
                    LogDO log = new LogDO();
                    log.setName(logger.getName());
                    log.setLevel(logger.getLevel()==null?null:logger.getLevel().toString());
                    log.setLogType(LogType.LOG4J);
                    allLoggers.add(log);
                }
            }
        }
        return allLoggers;

    }
}
