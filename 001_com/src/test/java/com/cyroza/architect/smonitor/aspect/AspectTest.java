/*
 * Calls DemoService through the Spring proxy built from aspect-context.xml, so every call passes
 * the monitoring aspect. A per-method sph is expected to refuse a call past its count valve with a
 * RejectedExecutionException, while a method without its own sph still runs. A watched method that
 * runs past its timeout is expected to be logged at ERROR with its arguments. Each test first puts
 * its sph objects in the static SphDRuntime registry. It then reads the raw target's counter to
 * tell a refused call from one that ran.
 */
package com.cyroza.architect.smonitor.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyroza.architect.smonitor.DemoService;
import com.cyroza.architect.smonitor.DemoServiceImpl;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.SphMonitor;

import java.io.StringWriter;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AspectTest {

    static ClassPathXmlApplicationContext context;
    static DemoService demo;
    static DemoServiceImpl impl;

    @BeforeClass
    public static void start() throws Exception {
        context = new ClassPathXmlApplicationContext("aspect-context.xml");
        demo = context.getBean("demoService", DemoService.class);
        // Unwraps the proxy to reach the DemoServiceImpl instance itself, whose calls counter
        // shows whether an invocation got past the aspect.
        impl = (DemoServiceImpl) ((Advised) demo).getTargetSource().getTarget();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void methodOverItsValveIsRefusedAndAMethodWithoutSphRuns() throws Exception {
        // The method valve of 1 lets the first hello through and raises its pass count to 1; the
        // interface sph around it holds 10.
        CtSph hello = new CtSph("hello", 1);
        SphDRuntime.putSph(DemoService.class.getName(), new CtSph(DemoService.class.getName(), 10))
                .putMethodSph("hello", hello);
        assertEquals("hello a", demo.hello("a"));
        assertEquals(1, hello.getPassCount());

        // With the method valve at 0 the next hello has no slot and must be refused before the
        // target runs.
        hello.setDefaultCountValve(0);
        try {
            demo.hello("b");
            fail("refused call ran");
        } catch (RejectedExecutionException e) {
            assertTrue(e.getMessage().startsWith("Method invoke pool is EXHAUSTED!"));
        }
        // The counter is still 1 because the refused call never reached the implementation, while
        // slow, which has no method sph, runs under the interface valve of 10.
        assertEquals(1, impl.calls.get());
        assertEquals("fast", demo.slow("0", "fast"));
    }

    @Test
    public void slowCallIsLoggedWithItsArguments() throws Exception {
        // Registers an interface sph with room for 10 calls before invoking, so this test has its
        // own entry in the registry.
        SphDRuntime.putSph(DemoService.class.getName(), new CtSph(DemoService.class.getName(), 10));
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
        // Captures SphMonitor's logger as level-and-message lines, which is where the slow-call
        // report is expected.
        Logger.getLogger(SphMonitor.class).addAppender(appender);
        try {
            // A zero-millisecond sleep stays under the 20 ms timeout of @TimeWatcher, so no ERROR
            // line may appear yet.
            demo.slow("0", "quick");
            assertFalse(out.toString(), out.toString().contains("ERROR"));
            // Sleeping 60 ms passes the 20 ms timeout; the expected line is the implementing
            // class, .slow(..), the cost with a fractional part and the arguments in brackets,
            // e.g. ERROR ...DemoServiceImpl.slow(..),costTime=60.5ms,args=[60,late].
            demo.slow("60", "late");
            assertTrue(out.toString(), out.toString().matches("(?s).*ERROR " + DemoServiceImpl.class.getName()
                    + "\\.slow\\(\\.\\.\\),costTime=\\d+\\.\\d+ms,args=\\[60,late\\]\n.*"));
        } finally {
            // Removed in finally so the appender collects nothing from later tests even when an
            // assertion fails.
            Logger.getLogger(SphMonitor.class).removeAppender(appender);
        }
    }

    @Test
    public void onlyTheLastLongArgumentIsCut() {
        // A 250-character value is kept whole when another argument follows it.
        String longValue = StringUtils.repeat("x", 250);
        assertEquals("[" + longValue + ",short]", MethodMonitorAspect.argsToString(longValue, "short"));
        // As the last argument the same value is cut to its first 200 characters, followed by
        // ...,valueLength=250.
        assertEquals("[a," + StringUtils.repeat("x", 200) + "...,valueLength=250]",
                MethodMonitorAspect.argsToString("a", longValue));
        // No arguments give empty brackets.
        assertEquals("[]", MethodMonitorAspect.argsToString());
    }
}
