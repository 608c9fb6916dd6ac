/*
 * Reaches into a running Dubbo provider by reflection to read and resize the thread pool that
 * serves requests. getThreadPoolExecutor walks from the cached DubboProtocol extension through its
 * server map and the Netty server, then along the chain of channel handlers to the
 * AllChannelHandler's executor. The public methods are thin wrappers over that walk. Each call
 * repeats the walk, so it sees the current server and works only after a service has been exported
 * on the dubbo protocol.
 */
package com.cyroza.architect.dynamicadmin.utils;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeServer;
import com.alibaba.dubbo.remoting.exchange.support.header.HeartbeatHandler;
import com.alibaba.dubbo.remoting.transport.AbstractChannelHandlerDelegate;
import com.alibaba.dubbo.remoting.transport.MultiMessageHandler;
import com.alibaba.dubbo.remoting.transport.dispatcher.all.AllChannelHandler;
import com.alibaba.dubbo.remoting.transport.netty.NettyServer;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 *
 * 由于dubbo暴露的层次有点多，需要从一些公共类中将线程数设置进去
 * 特此从dubbo的代码中扣出用反射重新设置线程数
 */
public class DubboThreadPoolUtil {

    /**
     * Core and maximum are set to the same value, so the pool keeps a fixed size. A growing pool
     * raises its maximum first, since the core may not pass the maximum.
     */
    public static void setCoreThreadSize(int threadPoolSize) {
        // Example: shrinking from 200 to 100 leaves the maximum at 200 on the first call, then
        // sets core to 100 and maximum to 100; growing to 300 sets the maximum to 300 first.
        ThreadPoolExecutor executor = getThreadPoolExecutor();
        executor.setMaximumPoolSize(Math.max(threadPoolSize, executor.getMaximumPoolSize()));
        executor.setCorePoolSize(threadPoolSize);
        executor.setMaximumPoolSize(threadPoolSize);
    }

    public static ThreadPoolExecutor getExecutors() {
        return getThreadPoolExecutor();
    }

    public static int getCoreThreadSize() {
        return getThreadPoolExecutor().getCorePoolSize();
    }

    private static ThreadPoolExecutor getThreadPoolExecutor() {
        ConcurrentMap<Class<?>, Object> map = (ConcurrentMap<Class<?>, Object>) ReflectUtil.getFieldValue(null, "EXTENSION_INSTANCES", ExtensionLoader.class);
        DubboProtocol dubboProtocol = (DubboProtocol) map.get(DubboProtocol.class);
        /**
         * private Map<String, ExchangeServer> serverMap = new ConcurrentHashMap<String, ExchangeServer>(); // <ip:port, ExchangeServer>
         */
        Map<String, ExchangeServer> serverMap = (Map<String, ExchangeServer>) ReflectUtil.getFieldValue(dubboProtocol, "serverMap", DubboProtocol.class);
        // Takes whichever server the map yields first; an empty map, meaning nothing exported yet,
        // makes next() throw NoSuchElementException.
        HeaderExchangeServer headerExchangeServer = (HeaderExchangeServer) serverMap.values().iterator().next();
        NettyServer nettyServer = (NettyServer) headerExchangeServer.getServer();
        /** protected ChannelHandlerDelegate handler; */
        MultiMessageHandler mmh = (MultiMessageHandler) nettyServer.getDelegateHandler();
        // The casts fix the expected handler chain as MultiMessageHandler, then HeartbeatHandler,
        // then AllChannelHandler. A different dispatcher or transport setup fails here with
        // ClassCastException.
        HeartbeatHandler hh = (HeartbeatHandler) ReflectUtil.getFieldValue(mmh, "handler", AbstractChannelHandlerDelegate.class);
        AllChannelHandler allChannelHandler = (AllChannelHandler) ReflectUtil.getFieldValue(hh, "handler", AbstractChannelHandlerDelegate.class);
        return (ThreadPoolExecutor) allChannelHandler.getExecutor();
    }

}
