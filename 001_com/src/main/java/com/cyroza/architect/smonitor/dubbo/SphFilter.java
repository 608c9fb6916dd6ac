/*
 * Dubbo provider filter that guards each call with the Sph that SphDRuntime holds under the
 * service interface name. Unregistered interfaces pass straight through. Otherwise a failed
 * entry() logs a warning with the URL path and counters and throws RejectedExecutionException, and
 * release() runs in finally.
 */
package com.cyroza.architect.smonitor.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.cyroza.architect.smonitor.aspect.SphAspect;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.Sph;

import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * Active only in the provider group; the negative order value sorts it ahead of filters with a
 * higher order.
 */
@Activate(group = {"provider"}, order = -111000)
public class SphFilter implements Filter {

    // Shares the SphAspect logger category.
    private static Logger log = Logger.getLogger(SphAspect.class);

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Sph sph = SphDRuntime.getInterfaseSph(invoker.getInterface().getName());
        if (sph == null) {
            return invoker.invoke(invocation);
        } else {
            try {
                boolean entry = sph.entry();
                if (!entry) {
                    //记录
                    CtSph ctSph = (CtSph) sph;
                    // The registered Sph must be a CtSph for the cast above, which supplies the
                    // counters in the message.
                    String msg = String.format("Interface invoke pool is EXHAUSTED! "
                            + "Invoke Name: %s,count value:%d countValue value: %d avgElpasedValve value: %d", invoker.getUrl().getPath(),
                            ctSph.getCount().intValue(), ctSph.getCountValve().intValue(), ctSph.getAvgElpasedValve());
                    log.warn(msg);
                    throw new RejectedExecutionException(msg);
                }
                return invoker.invoke(invocation);
            } catch (RpcException e) {
                throw e;
            } finally {
                sph.release();
            }
        }
    }
    
}
