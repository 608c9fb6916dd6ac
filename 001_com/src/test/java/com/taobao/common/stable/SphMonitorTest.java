/*
 * Tests the background SphMonitor, which moves count valves from recorded elapsed times. The first
 * test starts it through a filter's init for the main request sph. The second runs it directly on
 * a registered interface sph and its method sph. waitFor polls up to 50 times at 100 ms, about 5
 * seconds, for a valve to reach a value. fill loads a sph's detail window with one elapsed value.
 */
package com.taobao.common.stable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.taobao.common.smonitor.SphDRuntime;

import java.lang.reflect.Field;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class SphMonitorTest {

    /**
     * An empty doFilter, so only the init and destroy of SphCommanFilter are exercised.
     */
    static class MainFilter extends SphCommanFilter {
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        }
    }

    static void waitFor(CtSph sph, int valve) throws InterruptedException {
        for (int i = 0; i < 50 && sph.getCountValve().get() != valve; i++) {
            Thread.sleep(100);
        }
        assertEquals(valve, sph.getCountValve().get());
    }

    static void fill(CtSph sph, int elapsed) {
        for (int i = 0; i < sph.getDetailSize(); i++) {
            sph.getDetailElapsed().add(elapsed);
        }
    }

    @Test
    public void filterRegistersMainRequestAndRunsItsMonitorUntilDestroyed() throws Exception {
        MainFilter filter = new MainFilter();
        filter.init(null);
        CtSph main = (CtSph) filter.getSph();
        // init registers its sph under MAIN_REQUEST_SPH; a valve pushed to 3 is expected to be
        // moved to SEMAPHORE_LEVEL_1 by the running monitor.
        assertSame(main, SphDRuntime.getInterfaseSph(SphCons.MAIN_REQUEST_SPH));
        main.getCountValve().set(3);
        waitFor(main, SphCons.SEMAPHORE_LEVEL_1);

        // After destroy and a wait, a valve set to 3 stays 3, so the monitor no longer moves it.
        filter.destroy();
        Thread.sleep(1200);
        main.getCountValve().set(3);
        Thread.sleep(1200);
        assertEquals(3, main.getCountValve().get());
    }

    @Test
    public void slowCallsLowerTheValveToItsFloorAndFastOnesRestoreIt() throws Exception {
        // Interface sph with count valve 10, avg-elapsed valve 100 and 6; method sph with 4, 100
        // and 2. Slow calls are expected to settle the valves at 6 and 2.
        CtSph sph = new CtSph("adaptive", 10, 100, 6, ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
        SphDRuntime.putSph("adaptive", sph).putMethodSph("m", new CtSph("m", 4, 100, 2,
                ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE));
        CtSph method = (CtSph) SphDRuntime.getAllMethodSphs("adaptive").get("m");
        fill(sph, 5000);
        fill(method, 5000);
        // Pass count 9 with every detail at 5000, far over the 100 valve, is expected to step the
        // valve first to 8 and then down to 6.
        sph.setPassCount(9);
        SphMonitor monitor = new SphMonitor();
        new Thread(monitor).start();
        try {
            waitFor(sph, 8);
            waitFor(sph, 6);
            waitFor(method, 2);
            // Setting the private static day field to 0 through reflection is followed by the pass
            // count reading 0, while the valve stays at 6.
            Field day = SphMonitor.class.getDeclaredField("day");
            day.setAccessible(true);
            day.set(null, 0);
            Thread.sleep(1500);
            assertEquals(6, sph.getCountValve().get());
            assertEquals(0, sph.getPassCount());

            // Detail filled with 0 ms, under the 100 valve, is expected to bring the valve back up
            // to 10.
            fill(sph, 0);
            waitFor(sph, 10);
        } finally {
            // stop in finally ends the monitor thread even when a wait fails.
            monitor.stop();
        }
    }
}
