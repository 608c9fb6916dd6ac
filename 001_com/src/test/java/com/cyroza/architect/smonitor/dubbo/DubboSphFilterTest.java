/*
 * Exports a service over Dubbo on a fixed local port with no registry, and refers to it by a
 * direct URL. Calls therefore pass through Dubbo's filter chain, where the interface's registered
 * sph is expected to apply. A call is expected to pass and free its slot. A call past a zero valve
 * is expected to come back as an RpcException naming the exhausted interface pool, without
 * reaching the implementation. An interface with no sph is expected to run freely.
 */
package com.cyroza.architect.smonitor.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.cyroza.architect.smonitor.DemoService;
import com.cyroza.architect.smonitor.DemoServiceImpl;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;

import org.junit.Test;

public class DubboSphFilterTest {

    public interface Echo {
        String echo(String text);
    }

    static final int PORT = 20891;

    static <T> T exportAndRefer(Class<T> type, T ref) {
        ApplicationConfig application = new ApplicationConfig("sph-filter-test");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", PORT);
        protocol.setHost("127.0.0.1");
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(ref);
        service.export();

        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(application);
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:" + PORT);
        // Zero retries make a refused call fail at once instead of being sent again, which would
        // change the pass, effect and call counts checked below.
        reference.setRetries(0);
        return reference.get();
    }

    @Test
    public void providerCallsAreLimitedByTheValveOfTheirInterface() {
        CtSph sph = new CtSph(DemoService.class.getName(), 1);
        SphDRuntime.putSph(DemoService.class.getName(), sph);
        DemoServiceImpl impl = new DemoServiceImpl();
        DemoService demo = exportAndRefer(DemoService.class, impl);

        assertEquals("hello a", demo.hello("a"));
        assertEquals(1, sph.getPassCount());
        // The count is back to 0 after the call returned, so its slot was released.
        assertEquals(0, sph.getCount().get());

        // A valve of 0 leaves no slot; the next call is refused and the effect count rises to 1.
        sph.setDefaultCountValve(0);
        try {
            demo.hello("b");
            fail("refused call returned");
        } catch (RpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Interface invoke pool is EXHAUSTED!"));
        }
        assertEquals(1, sph.getEffectCount());
        // Only the first hello reached the implementation.
        assertEquals(1, impl.calls.get());

        // Echo has no registered sph, so its call is not limited.
        Echo echo = exportAndRefer(Echo.class, new Echo() {
            public String echo(String text) {
                return text;
            }
        });
        assertEquals("free", echo.echo("free"));
    }
}
