/*
 * Admits calls under two ceilings at once: a concurrent-call count and a per-period call counter,
 * each compared with its own valve. entry takes a slot and release returns it, so callers must
 * pair them. Pass and blocked tallies build up alongside, and the period counter only goes down
 * through setQpsCount.
 */
package com.taobao.common.flow.domain;

import java.util.concurrent.atomic.AtomicInteger;

public class Sph {

    private AtomicInteger count          = new AtomicInteger();
    private AtomicInteger countValve     = new AtomicInteger();
    private AtomicInteger qpsCount       = new AtomicInteger();          // 每秒调用次数
    private AtomicInteger qpsValve       = new AtomicInteger();          // 每秒最大调用次数
    private AtomicInteger effectCount = new AtomicInteger(); // 未通过的调用次数
    private AtomicInteger passCount   = new AtomicInteger();

    public Sph(int countValue, int qpsValue) {
        countValve.set(countValue);
        qpsValve.set(qpsValue);
    }

    /**
     * Changes only the concurrency ceiling; calls already admitted stay counted and are checked
     * against the new value only at their next entry.
     */
    public void resetCountValue(int newCountValue) {
        countValve.set(newCountValue);
    }

    /**
     * qpsCount is bumped before the check, so blocked calls count too; with qpsValve 10 and
     * qpsCount 9, the bump gives 10, 10 < 10 fails, and the call is blocked. The CAS loop retries
     * only while both limits still admit the call, so a concurrent rise of count up to countValve
     * ends the retry as blocked.
     */
    public boolean entry() {
        boolean isEntry = true;
        qpsCount.incrementAndGet();
        int current;
        do {
            current = count.get();
            isEntry = current < countValve.get() && qpsCount.get() < qpsValve.get();
        } while (isEntry && !count.compareAndSet(current, current + 1));

        if (isEntry) {
            passCount.incrementAndGet();
        } else {
        	effectCount.incrementAndGet();
        }

        return isEntry;
    }

    public boolean release() {
        count.decrementAndGet();
        return true;
    }

    public int getCount() {
        return count.get();
    }

    public AtomicInteger getCountValve() {
        return countValve;
    }

    public int getQpsCount() {
        return qpsCount.get();
    }

    public int getQpsValve() {
        return qpsValve.get();
    }

    public int getEffectCount() {
        return effectCount.get();
    }
    
    public void setEffectCount(int c) {
        effectCount.set(c);
    }

    public int getPassCount() {
        return passCount.get();
    }

    public void setQpsCount(int qpsCount) {
        this.qpsCount.set(qpsCount);
    }

    public void setPassCount(int passCount) {
        this.passCount.set(passCount);
    }
}
