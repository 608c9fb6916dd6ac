/*
 * Marks a method with a time limit in milliseconds; MethodMonitorAspect compares the measured run
 * time against it and logs an error with the arguments when the limit is exceeded.
 */
package com.cyroza.architect.smonitor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于在METHOD上指定方法执行时间的timeout值，超时则打印方法执行时间
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface TimeWatcher {

    // The comparison is strictly greater than, so a call taking exactly 100 ms is not logged.
    int timeout() default 100;//单位毫秒

}
