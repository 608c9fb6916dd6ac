/*
 * Wraps an advised call in the Sph limiter that SphDRuntime holds for the target's first interface
 * and the method name. With no limiter the call proceeds untouched. Otherwise entry() must
 * succeed, or a warning is logged and RejectedExecutionException is thrown; release() runs in
 * finally on every path once entry was attempted.
 */
package com.cyroza.architect.smonitor.aspect;

import com.alibaba.dubbo.rpc.RpcException;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.Sph;

import java.lang.reflect.Method;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

@SuppressWarnings("rawtypes")
public class SphAspect {
    private static Logger log = Logger.getLogger(SphAspect.class);

    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        Sph sph = getMethodSph(pjp);
        if (sph == null) {
            return pjp.proceed();
        } else {
            try {
                boolean entry = sph.entry();
                if (!entry) {
                    //记录
                    CtSph ctSph = (CtSph) sph;
                    // The registered Sph must be a CtSph for the cast above; its name, current
                    // count, count limit and time limit fill the message.
                    String msg = String.format("Method invoke pool is EXHAUSTED! "
                            + "Invoke Name: %s,count value:%d countValue value: %d avgElpasedValve value: %d", ctSph.getName(), ctSph.getCount().intValue(),
                            ctSph.getCountValve().intValue(), ctSph.getAvgElpasedValve());
                    log.warn(msg);
                    throw new RejectedExecutionException(msg);
                }
                return pjp.proceed();
            } catch (RpcException e) {
                throw e;
            } finally {
                sph.release();
            }

        }
    }

    private Sph getMethodSph(ProceedingJoinPoint pjp) {
        // The target class must implement at least one interface, and only the first one is used.
        // Lookup is by method name, so overloaded methods share one entry.
        Class interfacex = pjp.getTarget().getClass().getInterfaces()[0];
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        if (interfacex != null && method != null) {
            return SphDRuntime.getAllMethodSphs(interfacex.getName()).get(method.getName());
        }

        return null;
    }

}
