/*
 * Lists two logging framework kinds, log4j and logback.
 */
package com.cyroza.architect.dynamicadmin.enumeration;

public enum LogType {
    /**log4j*/
    LOG4J, 
    /**logback*/
    LOGBACK;
}
