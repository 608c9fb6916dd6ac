/*
 * Runs a loop of passes, sleeping one second between them, that retunes throttles and resets daily
 * counters. Each pass takes every Sph and per-method Sph from SphDRuntime, casts it to CtSph and
 * hands it to updateStrategy, which lowers or restores the count valve for the average-elapsed
 * type and, on a new day, logs and zeroes the effect and pass counts. The static calendar and day
 * field are shared by these steps, and stop ends the loop through the status flag and the saved
 * thread.
 */
package com.taobao.common.stable;

import com.taobao.common.smonitor.SphDRuntime;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

public class SphMonitor implements Runnable {
    private static Logger log = Logger.getLogger(SphMonitor.class);

    private volatile boolean status = true;
    private volatile Thread thread;
    private static int day;
    private final static Calendar calendar = Calendar.getInstance();
    private final static SphMonitor sphMonitor = new SphMonitor();

    public final static SphMonitor getInstance() {
        return sphMonitor;
    }

    @Override
    public void run() {
        // Saved so stop can interrupt the sleep.
        thread = Thread.currentThread();
        // The calendar still holds the last time set on it (its class-load time on a first run),
        // so day starts from that date.
        day = calendar.get(Calendar.DAY_OF_MONTH);
        while(status){
            try {

                Map<String, Sph> ctsphMap = SphDRuntime.getAllSphs();
                if (ctsphMap != null && ctsphMap.size() > 0) {
                    for (Map.Entry<String, Sph> entry : ctsphMap.entrySet()) {
                        String key = entry.getKey();
                        // A Sph that is not a CtSph throws ClassCastException here, which the
                        // outer catch logs before the loop continues.
                        updateStrategy(key, (CtSph)entry.getValue());
                        Map<String, Sph> mctsphMap = SphDRuntime.getAllMethodSphs(key);
                        for(Map.Entry<String, Sph> mentry: mctsphMap.entrySet()){
                            updateStrategy(mentry.getKey(), (CtSph)mentry.getValue());
                        }

                    }
                }

                try {
                    // Runs after all updates so every Sph sees the new date in the same pass;
                    // updating day first would make updateStrategy find no change and skip the
                    // daily reset.
                    setCurrentDate();
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // continue to work
                }
            } catch(Throwable e) {
                log.error("ShpMonitor error",e);
            }
        }
    }

    private void setCurrentDate() {

        calendar.setTimeInMillis(System.currentTimeMillis());

        int now = calendar.get(Calendar.DAY_OF_MONTH);

        if (now != day) {

            day = now;
        }
    }

    public void stop() {
        // The loop sees this at its next check, once the monitor thread's sleep is interrupted.
        this.status = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void updateStrategy(String key, CtSph ctSph) {
        //judge low response time
        if(ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE == ctSph.getValveType()) {
            int aveElapsed = ctSph.getDetailElapsed().getArrayAvg();
            if(aveElapsed > ctSph.getAvgElpasedValve()) {
                // Each pass lowers the valve by 2 until it is at or below the low valve, so it can
                // end one below: with 10 and a low valve of 5 it goes 10, 8, 6, 4 and then holds.
                if(ctSph.getCountValve().get() <= ctSph.getLowCountValve()) {
                    LogUtil.info(key + " LowCountValve=" + ctSph.getLowCountValve());
                } else {
                    int cv = ctSph.getCountValve().addAndGet(-2);
                    LogUtil.info(key + " decrement CountValve=" + cv  + " avgElapsed=" + aveElapsed);
                }
            } else {
                // Once the average is within the valve again, a lowered count valve returns to its
                // default in one pass.
                if(ctSph.getCountValve().get() < ctSph.getDefaultCountValve()) {
                    ctSph.getCountValve().set(ctSph.getDefaultCountValve());
                    LogUtil.info(key + " reset CountValve=" + ctSph.getDefaultCountValve());
                }
            }
        } 

        calendar.setTimeInMillis(System.currentTimeMillis());
        int now = calendar.get(Calendar.DAY_OF_MONTH);

        if (now != day) {
            //record current count
            LogUtil.info(key + " current effectCount=" + ctSph.getEffectCount() + " and passCount=" + ctSph.getPassCount());
            //reset to zero
            ctSph.setEffectCount(0);
            ctSph.setPassCount(0);
            LogUtil.info(key + " reset effectCount=" + ctSph.getEffectCount() + " and passCount=" + ctSph.getPassCount());
        }
    }
}
