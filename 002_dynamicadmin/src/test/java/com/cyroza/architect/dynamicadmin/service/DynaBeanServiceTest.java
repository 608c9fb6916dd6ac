/*
 * Integration tests that start the Spring context from dynamicadmin-test.xml and call
 * DynaBeanService through a Dubbo reference aimed straight at a local address. Each admin
 * operation is checked against the live beans, the log4j loggers, the Dubbo pool and the JVM. The
 * context and the remote proxy are static, created once before all tests and closed after them, so
 * changes made by one test are seen by later ones. The log-level and pool-size tests put their
 * values back. Successful calls are unwrapped by data, and refused calls are checked by
 * assertFails.
 */
package com.cyroza.architect.dynamicadmin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.cyroza.architect.dynamicadmin.dataobject.BeanDetail;
import com.cyroza.architect.dynamicadmin.dataobject.ExecutorDO;
import com.cyroza.architect.dynamicadmin.dataobject.LogDO;
import com.cyroza.architect.dynamicadmin.dataobject.ResultDO;
import com.cyroza.architect.dynamicadmin.enumeration.ErrorMessage;
import com.cyroza.architect.dynamicadmin.utils.Log4jUtil;
import com.taobao.common.flow.domain.SphDO;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DynaBeanServiceTest {

    static ClassPathXmlApplicationContext context;
    static DynaBeanService admin;

    @BeforeClass
    public static void start() {
        context = new ClassPathXmlApplicationContext("dynamicadmin-test.xml");
        ApplicationConfig application = new ApplicationConfig("dynamicadmin-client");
        // Turning QoS off keeps the client from starting Dubbo's command server, which listens on
        // a port of its own.
        application.setQosEnable(false);
        ReferenceConfig<DynaBeanService> reference = new ReferenceConfig<DynaBeanService>();
        reference.setApplication(application);
        reference.setInterface(DynaBeanService.class);
        reference.setUrl("dubbo://127.0.0.1:20892");
        // Thirty seconds, far above Dubbo's one-second default, leaves room for slow calls such as
        // the thread dump and the CPU thread search.
        reference.setTimeout(30000);
        admin = reference.get();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * Fails with the result's joined error messages when the call did not succeed, so a broken
     * call shows its server-side reason.
     */
    static <T> T data(ResultDO<T> result) {
        assertTrue(result.getErrorMessagesString(), result.isSuccess());
        return result.getData();
    }

    /**
     * The whole error list is compared, so the result must carry exactly this one error and
     * nothing else.
     */
    static void assertFails(ErrorMessage expected, ResultDO<?> result) {
        assertEquals(Arrays.asList(expected), result.getErrorMessages());
    }

    @Test
    public void listsBeansAndLooksIntoOne() {
        assertEquals(SampleBean.class.getName(), data(admin.getBeans()).get("sampleBean"));
        // Listing beans must not create lazy beans, so lazyBean is still absent from the singleton
        // cache.
        assertFalse(context.getBeanFactory().containsSingleton("lazyBean"));
        BeanDetail detail = data(admin.getBeanDetail("sampleBean"));
        Map<String, BeanDetail.BeanField> fields = new HashMap<String, BeanDetail.BeanField>();
        for (BeanDetail.BeanField field : detail.getBeanFields()) {
            fields.put(field.getName(), field);
        }
        assertEquals("1", fields.get("count").getValue());
        assertTrue(fields.get("count").isChangeAble());
        // A Date is not a supported type, so its value shows only the class name and it cannot be
        // changed; fixed is a String but final, so it cannot be changed either.
        assertEquals("java.util.Date", fields.get("created").getValue());
        assertFalse(fields.get("created").isChangeAble());
        assertFalse(fields.get("fixed").isChangeAble());
        assertEquals("otherBean", fields.get("other").getReferenceBeanName());
        // task is an optional autowired Runnable that stays null here, so it has no referenced
        // bean name, unlike other.
        assertNull(fields.get("task").getReferenceBeanName());
        boolean found = false;
        for (BeanDetail.BeanMethod method : detail.getBeanMethods()) {
            // Parameter types come back as type names, with primitives written as "int", so the
            // match is against that list.
            found |= method.getName().equals("repeat")
                    && method.getParameterTypes().equals(Arrays.asList("java.lang.String", "int"));
        }
        assertTrue(found);
    }

    @Test
    public void changesSupportedFieldsOnly() {
        SampleBean bean = context.getBean("sampleBean", SampleBean.class);
        data(admin.setFieldValue("sampleBean", "count", "5"));
        data(admin.setFieldValue("sampleBean", "name", "changed"));
        assertEquals(5, bean.getCount());
        assertEquals("changed", bean.getName());
        String message = ErrorMessage.ILLEGAL_OPERATE.getMessage();
        ResultDO<String> refused = admin.setFieldValue("sampleBean", "fixed", "x");
        assertFails(ErrorMessage.ILLEGAL_OPERATE, refused);
        // The joined error string ends each message with a semicolon.
        assertEquals(message + ";", refused.getErrorMessagesString());
        // A null value cannot be assigned to the primitive count field.
        assertFails(ErrorMessage.PRIMITIVE_TYPE_CANNT_BE_NULL, admin.setFieldValue("sampleBean", "count", null));
        // An unknown field fails, but no particular error code is pinned for it.
        assertFalse(admin.setFieldValue("sampleBean", "missing", "1").isSuccess());
        // count is still 5, which shows that none of the refused calls wrote to the bean.
        assertEquals(5, bean.getCount());
    }

    @Test
    public void invokesAMethodAndAnswersJson() {
        String type = SampleBean.class.getName();
        // repeat("ab", 2) returns a two-element list, and the service answers it as a JSON array.
        assertEquals("[\"ab\",\"ab\"]", data(admin.invokeMethod("sampleBean", type, "repeat",
                Arrays.asList("java.lang.String", "int"), Arrays.asList("ab", "2"))));
        // Null type and value lists mean no arguments; an unresolvable class name fails with
        // CLASS_NOT_FOUND.
        assertFails(ErrorMessage.CLASS_NOT_FOUND, admin.invokeMethod("sampleBean", "com.foo.Missing", "repeat", null, null));
        assertFails(ErrorMessage.METHOD_NOT_FOUND, admin.invokeMethod("sampleBean", type, "missing", null, null));
    }

    @Test
    public void changesAndReadsLogLevels() {
        assertTrue(data(admin.changeLogLevel("com.cyroza.test.level", "WARN")));
        boolean found = false;
        for (LogDO log : data(admin.getLogLevels())) {
            found |= log.getName().equals("com.cyroza.test.level") && "WARN".equals(log.getLevel());
        }
        assertTrue(found);
        assertEquals("WARN", Log4jUtil.getLogLevel("com.cyroza.test.level"));
        // The root level is saved here and set back at the end, so later tests log as before.
        Level root = LogManager.getRootLogger().getLevel();
        data(admin.changeLogLevel("root", "ERROR"));
        assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());
        LogManager.getRootLogger().setLevel(root);
    }

    @Test
    public void looksIntoTheJvm() throws Exception {
        assertTrue(data(admin.getJVMMemory()).startsWith("heap: "));
        assertTrue(data(admin.dumpThread()).contains("\"" + Thread.currentThread().getName() + "\""));
        assertEquals(System.getProperty("java.version"), data(admin.getSystemProperties()).get("java.version"));

        final Object first = new Object();
        final Object second = new Object();
        // Each thread counts down after taking its first lock and then waits for the other. With a
        // count of 2, both threads hold one lock before either reaches for the second, so the
        // deadlock is certain. The countDown inside the second lock is never reached.
        final CountDownLatch locked = new CountDownLatch(2);
        deadlock("deadlock-a", first, second, locked);
        deadlock("deadlock-b", second, first, locked);
        String deadlocked = "";
        // The JVM reports the deadlock only once both threads are blocked, so the check polls up
        // to 50 times at 100 ms each, about five seconds.
        for (int i = 0; i < 50 && !deadlocked.contains("deadlock-b"); i++) {
            Thread.sleep(100);
            deadlocked = data(admin.findDeadLockThreads());
        }
        assertTrue(deadlocked, deadlocked.contains("\"deadlock-a\"") && deadlocked.contains("\"deadlock-b\""));
    }

    static void deadlock(String name, final Object mine, final Object wanted, final CountDownLatch locked) {
        Thread thread = new Thread(name) {
            public void run() {
                synchronized (mine) {
                    locked.countDown();
                    try {
                        locked.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (wanted) {
                        locked.countDown();
                    }
                }
            }
        };
        // Daemon threads let the JVM exit even though these two stay deadlocked forever.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void findsTheBusiestThreads() {
        String top = data(admin.findTopCPUThreads());
        // (?s) lets .* span lines. The report must begin with a newline and a "Thread id is
        // 0x<hex>=<number>." line, and later hold a line indented four spaces that starts with a
        // quoted thread name.
        assertTrue(top, top.matches("(?s)\nThread id is 0x[0-9a-f]+=\\d+\\..*\n    \".+\" .*"));
        // With JAVA_HOME naming a directory that does not exist, the call must still succeed with
        // the same header. The property is cleared in finally so other tests do not see it.
        System.setProperty("JAVA_HOME", "/missing");
        try {
            top = data(admin.findTopCPUThreads());
        } finally {
            System.clearProperty("JAVA_HOME");
        }
        assertTrue(top, top.startsWith("\nThread id is 0x"));
    }

    @Test
    public void readsAndResizesTheDubboThreadPool() {
        // The configured pool starts at 20 threads; the test resizes it to 30 and returns it to
        // 20.
        assertEquals(Integer.valueOf(20), data(admin.getDubboThreadPoolSize()));
        data(admin.setDubboThreadPoolSize(30));
        assertEquals(Integer.valueOf(30), data(admin.getDubboThreadPoolSize()));
        ExecutorDO executor = data(admin.getExecutorDetail());
        assertEquals(30, executor.getMaximumPoolSize());
        // The getExecutorDetail call is served by the pool, so the active count should be at least
        // 1 while it runs.
        assertTrue(executor.getActiveCount() >= 1);
        data(admin.setDubboThreadPoolSize(20));
        assertEquals(20, data(admin.getExecutorDetail()).getCorePoolSize());
    }

    @Test
    public void readsAndChangesValves() {
        CtSph sph = new CtSph("com.foo.AdminService", 10);
        CtSph method = new CtSph("find", 4);
        // Valve objects for the interface and one of its methods are registered first; the queries
        // below read them back by name.
        SphDRuntime.putSph("com.foo.AdminService", sph).putMethodSph("find", method);
        assertTrue(data(admin.getInterfaseName()).contains("com.foo.AdminService"));
        assertEquals(Integer.valueOf(10), data(admin.getInterfaseSemaphore("com.foo.AdminService")).getCountValve());
        assertEquals(Integer.valueOf(4), data(admin.getMethodSemaphore("com.foo.AdminService")).get("find").getCountValve());

        SphDO change = new SphDO();
        change.setKey("com.foo.AdminService");
        change.setCountValve(3);
        // The change is applied to the registered object itself, so the local sph reference now
        // reads 3.
        data(admin.changeSemaphore(change));
        assertEquals(3, sph.getCountValve().get());
        // The same SphDO is reused with the key switched to the method name, so the method valve
        // receives both the count of 3 and the invalidate flag.
        change.setKey("find");
        change.setInvalidate(true);
        data(admin.changeSemaphoreMethod("com.foo.AdminService", change));
        assertEquals(3, method.getCountValve().get());
        assertTrue(method.isInvalidate());
    }
}
