/*
 * Times each advised call with System.nanoTime and logs it. An error line with the target class,
 * method, milliseconds and arguments is written when the run exceeds the @TimeWatcher timeout, and
 * a debug line without arguments is added when debug is on. Logging happens in finally, so calls
 * that throw are timed and reported before the exception propagates. argsToString renders the
 * arguments and shortens the last one to 200 characters.
 */
package com.cyroza.architect.smonitor.aspect;

import com.cyroza.architect.smonitor.annotation.TimeWatcher;
import com.taobao.common.stable.SphMonitor;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

public class MethodMonitorAspect {
    /**
     * Logs under the SphMonitor class name, so that logger's configuration controls this output.
     */
    private static Logger log = Logger.getLogger(SphMonitor.class);
    private static final int MAX_VALUE_LENGTH = 200;

    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        String targetName = pjp.getTarget().getClass().getName();
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();

        // The timeout is read from this annotation in finally, so the pointcut is expected to
        // select only methods carrying @TimeWatcher. Behind a JDK proxy the signature names the
        // interface method, so the annotation is looked up on the target's method.
        TimeWatcher timewatcher = AnnotationUtils.findAnnotation(
                AopUtils.getMostSpecificMethod(method, pjp.getTarget().getClass()), TimeWatcher.class);
        long start = System.nanoTime();
        Object rst = null;
        try {
            rst = pjp.proceed();
        } catch (Throwable e) {
            throw e;
        } finally {
            // Converts nanoseconds to fractional milliseconds: 150,000,000 ns gives 150.0 ms.
            double usedTime = (System.nanoTime() - start) / 1000.0 / 1000.0;
            if (usedTime > timewatcher.timeout()) {
                log.error(getLogInfo(targetName, method, usedTime, pjp.getArgs()));
            }
            if (log.isDebugEnabled()) {
                // No arguments are passed here, so the varargs array is empty and the line ends
                // with args=[].
                log.debug(getLogInfo(targetName, method, usedTime));
            }
        }
        return rst;
    }

    private String getLogInfo(String targetName, Method method, double usedTime, Object... args) {
        return (new StringBuilder()).append(targetName).append(".").append(method.getName()).append("(..),"). //{{targetName}}.{{methodName}}(..),
                append("costTime=").append(usedTime).append("ms,"). //耗时,如costTime=100ms,
                append("args=").append(argsToString(args)). //args=[xxxx]
                toString();
    }

    /**
     * Null gives "null" and an empty array gives "[]"; otherwise the elements are joined by commas
     * inside brackets, so (1, "a") gives [1,a].
     */
    protected static String argsToString(Object... args) {
        if (args == null) {
            return "null";
        }
        if (args.length == 0) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no condition: the empty check above guarantees iMax >= 0, and the else
        // branch for the last element returns. A single argument goes straight to that branch.
        for (int i = 0, iMax = args.length - 1; ; i++) {
            if (i < iMax) {
                b.append(String.valueOf(args[i])).append(",");
            } else {
                String argsOfValue = String.valueOf(args[i]);
                // Only the last argument is length-checked; a 250-character value becomes its
                // first 200 characters, then "...", then ",valueLength=250".
                if (StringUtils.length(argsOfValue) < MAX_VALUE_LENGTH) {
                    b.append(argsOfValue);
                } else {
                    b.append(StringUtils.substring(argsOfValue, 0, MAX_VALUE_LENGTH)).append("...");
                    b.append(",valueLength=").append(argsOfValue.length());
                }
                b.append(']');
                return b.toString();
            }
        }
    }

}
