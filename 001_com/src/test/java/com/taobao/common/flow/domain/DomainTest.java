/*
 * Checks the domain Sph counter against its count and QPS valves, including four threads racing on
 * a valve of 1. It then checks the SphDO snapshot and partial update of a CtSph. Last come the
 * equality and factory rules of the request, resource and call-parameter types.
 */
package com.taobao.common.flow.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.ValveType;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DomainTest {

    @Test
    public void sphRefusesPastItsCountValveAndPastItsQpsValve() {
        // With a count valve of 1 one holder at a time passes; the second entry is refused and
        // counted as an effect, and release frees the slot for the next entry.
        Sph count = new Sph(1, 100);
        assertTrue(count.entry());
        assertFalse(count.entry());
        count.release();
        assertTrue(count.entry());
        assertEquals(1, count.getEffectCount());

        // With a QPS valve of 3 only two entries pass; resetting the QPS count to 0 lets a third
        // through, for a pass count of 3.
        Sph qps = new Sph(100, 3);
        assertTrue(qps.entry());
        assertTrue(qps.entry());
        assertFalse(qps.entry());
        qps.setQpsCount(0);
        assertTrue(qps.entry());
        assertEquals(3, qps.getPassCount());
    }

    @Test
    public void threadsEnteringAtOnceNeverPassTheCountValve() throws Exception {
        // The QPS valve is Integer.MAX_VALUE, so only the count valve can refuse.
        final Sph sph = new Sph(1, Integer.MAX_VALUE);
        final AtomicInteger overflows = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 200000; i++) {
                        if (sph.entry()) {
                            // More than one holder seen while inside would mean two threads took
                            // the single slot together; 4 threads times 200000 tries gives 800000
                            // chances to catch such a race.
                            if (sph.getCount() > 1) {
                                overflows.incrementAndGet();
                            }
                            sph.release();
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, overflows.get());
    }

    @Test
    public void snapshotAndPartialUpdateOfACtSph() {
        // One entry before the snapshot, so the SphDO count reads 1.
        CtSph ctSph = new CtSph("snap", 5, 300, ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
        ctSph.entry();
        SphDO sphDO = SphDO.from(ctSph);
        assertEquals("snap", sphDO.getKey());
        assertEquals(Integer.valueOf(5), sphDO.getCountValve());
        assertEquals(Integer.valueOf(1), sphDO.getCount());
        assertEquals(Integer.valueOf(300), sphDO.getAvgElapsedValve());
        assertEquals(Boolean.FALSE, sphDO.isInvalidate());

        // Only the count valve and invalidate are set; the fields left null keep their old values
        // in the CtSph, as the avg-elapsed and valve-type checks below show.
        SphDO change = new SphDO();
        change.setCountValve(9);
        change.setInvalidate(true);
        SphDO.changeCtSph(ctSph, change);
        assertEquals(9, ctSph.getDefaultCountValve());
        // Both the default count valve and the live count valve take the new 9.
        assertEquals(9, ctSph.getCountValve().get());
        assertTrue(ctSph.isInvalidate());
        assertEquals(300, ctSph.getAvgElpasedValve());
        assertEquals(ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE, ctSph.getValveType());
    }

    @Test
    public void ruleModel() {
        // A request made with an IP equals one made without it for the same resource, while two
        // with a null resource are unequal.
        assertEquals(new SphRequest("r", "1.1.1.1"), new SphRequest("r"));
        assertNotEquals(new SphRequest(null), new SphRequest(null));
        assertEquals(new SphResource("res"), new SphResource("res"));
        assertNotEquals(new SphResource("res"), new SphResource("other"));
        // The factories fill fixed values: instanceAF gives the resource local:, instanceDF gives
        // the request local, and instanceIW uses CONVERT_AND_ROLLBACK.
        assertEquals("local:", SphCall.Paramater.instanceAF("ip").getResource());
        assertEquals("local", SphCall.Paramater.instanceDF("res").getRequest());
        assertEquals(SphConvertEnum.CONVERT_AND_ROLLBACK, SphCall.Paramater.instanceIW("res", "ip").getConvertEnum());
    }
}
