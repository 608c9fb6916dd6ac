/*
 * Tests two parts of AnnotationBean: ensureExists against a real ZooKeeper server started
 * in-process, and the refusal of the registry tag when no Dubbo registry comes before it. The
 * ZooKeeper test starts a server in a temporary directory on a free port and connects a client. It
 * then swaps in a resolved host address and waits for the connection. Client and server are closed
 * in finally whatever the outcome.
 */
package com.cyroza.architect.dynamicadmin.spring.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ClientCnxn;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.StaticHostProvider;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class AnnotationBeanTest {

    @Test
    public void createsANodeOnlyWhenItIsAbsent() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; the
        // server allows at most 10 client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // The temporary directory holds both snapshots and the transaction log, and the tick time
        // is 2000 ms.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        final CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zookeeper = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 5000, new Watcher() {
            public void process(WatchedEvent event) {
                // Only SyncConnected releases the latch, so the await below waits until the
                // session is really open.
                if (event.getState() == Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            }
        });
        try {
            // This must run before waiting on the latch, because the client cannot reach the
            // server until its host provider is replaced.
            resolvedHostProvider(zookeeper, factory.getLocalPort());
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            AnnotationBean bean = new AnnotationBean();
            bean.ensureExists(zookeeper, "/dynamicadmin", CreateMode.PERSISTENT);
            // The creation transaction id is recorded so the test can tell whether a later call
            // deleted and recreated the node.
            Stat created = zookeeper.exists("/dynamicadmin", false);
            // Version -1 matches any version; new data is written so that a recreated node would
            // show as lost data.
            zookeeper.setData("/dynamicadmin", new byte[] {1}, -1);
            bean.ensureExists(zookeeper, "/dynamicadmin", CreateMode.PERSISTENT);
            // The unchanged creation id and the kept data show that the second call left the
            // existing node alone.
            assertEquals(created.getCzxid(), zookeeper.exists("/dynamicadmin", false).getCzxid());
            assertArrayEquals(new byte[] {1}, zookeeper.getData("/dynamicadmin", false, null));
        } finally {
            zookeeper.close();
            factory.shutdown();
        }
    }

    @Test
    public void refusesToExportWithoutADubboRegistry() {
        // The document holds only the dynamicadmin registry tag, with no dubbo:registry before it.
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xmlns:dynamicadmin='http://www.cyroza.com/schema/dynamicadmin'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.cyroza.com/schema/dynamicadmin http://www.cyroza.com/schema/dynamicadmin/dynamicadmin.xsd'>"
                + "<dynamicadmin:registry/></beans>";
        try {
            // The refusal must surface while the context loads, as an
            // UnsupportedOperationException.
            new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes()));
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("should be placed after <dubbo:registry />"));
        }
    }

    /**
     * On Java 14 and later the 3.4 client cannot parse the unresolved addresses that it makes from
     * its connect string, so the client is handed the server's resolved address instead.
     */
    static void resolvedHostProvider(ZooKeeper zookeeper, int port) throws Exception {
        // The client connection and its host provider are private fields, so both need
        // setAccessible. The replacement provider holds only the local address, so every reconnect
        // also goes there.
        Field cnxn = ZooKeeper.class.getDeclaredField("cnxn");
        cnxn.setAccessible(true);
        Field hostProvider = ClientCnxn.class.getDeclaredField("hostProvider");
        hostProvider.setAccessible(true);
        hostProvider.set(cnxn.get(zookeeper),
                new StaticHostProvider(Collections.singletonList(new InetSocketAddress("127.0.0.1", port))));
    }
}
