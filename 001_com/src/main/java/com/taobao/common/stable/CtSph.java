/*
 * Per-name concurrency guard. For the count-based valve types, entry admits a call only while
 * fewer calls are in flight than countValve. Release lowers that in-flight count again and records
 * the call's elapsed time in a 500-slot ConcurrentCircleArray. Entry and release are paired
 * through a per-thread stack of Entry records that every guard shares, so each entry, admitted or
 * refused, needs one release on the same thread in reverse order. Atomic counters hold the
 * in-flight, passed and blocked counts that Console reads and resets. While invalidate is set,
 * entry admits everything without counting.
 */
package com.taobao.common.stable;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class CtSph implements Sph {

    /**
     * the name of ctsph
     */
    private String                    name                    = "noname";
    /**
     * current semaphore
     */
    private AtomicInteger             count                   = new AtomicInteger();
    /**
     * the max for count valve
     */
    private AtomicInteger             countValve              = new AtomicInteger();
    /**
     * the default for count valve, used to restore stable status
     */
    private int                       defaultCountValve       = 0;
    /**
     * the current for count valve after accident
     */
    private int                       lowCountValve           = 0;
    /**
     * the max for avg valve
     */
    private int                       avgElapsedValve         = 0;
    /**
     * valve type
     */
    private ValveType                 valveType               = ValveType.COUNT_VALVE_TYPE;
    /**
     * block counts
     */
    private AtomicInteger             effectCount             = new AtomicInteger();
    /**
     * pass counts
     */
    private AtomicInteger             passCount               = new AtomicInteger();
    /**
     * to close ctsph if invalidate is true
     */
    private boolean                   invalidate              = false;
    /**
     * the thread local that will temp store start time
     */
    private static final ThreadLocal<Entries> entryStack       = new ThreadLocal<Entries>();
    /**
     * the slot of a call that entered while invalidate was true
     */
    private static final Entry                INVALIDATED      = new Entry();

    /**
     * the small circle list used for storing call times detail delay
     */
    private ConcurrentCircleArray     detailElapsed           = null;

    /**
     * Ring length for detailElapsed. Field initializers run before the constructor body, so the
     * ring gets 500 slots, above its minimum of 100.
     */
    private int                       detailSize              = 500;

    private static Logger             log                     = Logger
                                                                      .getLogger(CtSph.class);

    public CtSph(int countValve, ValveType valveType) {
        this(countValve, -1, -1, valveType);
    }

    public CtSph(String sphName, int countValve, ValveType valveType) {
        this(countValve, valveType);
        this.name = sphName;
    }

    public CtSph(int countValve) {
        this(countValve, -1, -1, ValveType.COUNT_VALVE_TYPE);
    }

    public CtSph(String sphName, int countValve) {
        this(countValve);
        this.name = sphName;
    }

    public CtSph(int countValve, int avgElpasedValve, ValveType valveType) {
        this(countValve, avgElpasedValve, 0, valveType);
    }

    public CtSph(String sphName, int countValve, int avgElpasedValve, ValveType valveType) {
        this(countValve, avgElpasedValve, valveType);
        this.name = sphName;
    }

    /**
     * All other constructors end here. A non-positive average valve falls back to
     * SphCons.TIME_DROP_VALVE, and a non-positive low valve falls back to
     * SphCons.SEMAPHORE_LEVEL_6, so both the -1 and the 0 passed by shorter constructors get
     * defaults.
     */
    public CtSph(int countValve, int avgElpasedValve, int lowCountValve, ValveType valveType) {
        this.countValve.set(countValve);
        this.defaultCountValve = countValve;
        this.valveType = valveType;
        this.detailElapsed = new ConcurrentCircleArray(detailSize);
        if (avgElpasedValve <= 0) {
            avgElpasedValve = SphCons.TIME_DROP_VALVE;
        }
        this.avgElapsedValve = avgElpasedValve;

        if (lowCountValve <= 0) {
            lowCountValve = SphCons.SEMAPHORE_LEVEL_6;
        }
        this.lowCountValve = lowCountValve;
    }

    public CtSph(String sphName, int countValve, int avgElpasedValve, int lowCountValve,
                 ValveType valveType) {
        this(countValve, avgElpasedValve, lowCountValve, valveType);
        this.name = sphName;
    }

    public boolean entry() {
        // The thread's stack is created on its first entry and kept afterwards.
        Entries entries = entryStack.get();
        if (entries == null) {
            entries = new Entries();
            entryStack.set(entries);
        }
        if (invalidate) {
            // holds a slot, so release skips this call even if invalidate changes in between
            entries.entries[entries.pos++] = INVALIDATED;
            return true;
        }
        boolean isEntry = true;
        int current;
        // Retries until the valve refuses or compareAndSet wins, so no two threads can both pass
        // on the same count reading. E.g. with valve 10 and count 9, two racers both read 9; one
        // moves the count to 10, and the other re-reads 10 and is refused. Other valve types keep
        // isEntry true and always admit.
        do {
            current = this.count.get();
            if (this.valveType == ValveType.COUNT_VALVE_TYPE
                    || this.valveType == ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE) {
                isEntry = current < countValve.get();
            }
        } while (isEntry && !this.count.compareAndSet(current, current + 1));

        // Only admitted calls get an Entry with a start time; a refused call leaves its slot null,
        // which release reads as refused.
        if (isEntry) {
            this.passCount.incrementAndGet();
            entries.start(name);
        } else {
            this.effectCount.incrementAndGet();
        }
        // The stack grows for refused calls too, which is why every entry needs a matching
        // release.
        entries.increment();
        if(!isEntry && !SphCons.MAIN_REQUEST_SPH.equals(name)){
        	LogUtil.info(name + "-blocked");
        }
        return isEntry;
    }

    public boolean release() {
        Entries entries = entryStack.get();
        // A release on a thread that never entered any guard changes nothing and reports false.
        if (entries == null){
            return false;
        }
        entries.decrement();
        // The marker is matched by reference, so a bypassed call is skipped whatever invalidate
        // holds now.
        if (entries.entries[entries.pos] == INVALIDATED) {
            entries.entries[entries.pos] = null;
            return true;
        }
        int elapsed = entries.elapsed(name);
        // -1 marks a refused entry, whose count was never raised, so it is not lowered; the -2
        // stored instead is counted as blocked by the ring.
        if (elapsed != -1) {
            // valid request
            this.count.decrementAndGet();
            // 超过TIME_DROP_VALVE则按TIME_DROP_VALVE计,否则采样到的平均耗时太大
            if (elapsed > SphCons.TIME_DROP_VALVE) {
                elapsed = SphCons.TIME_DROP_VALVE;
            }
            detailElapsed.add(elapsed);
        } else {
            // invalid request
            detailElapsed.add(-2);
            return false;
        }
        return true;
    }

    /**
     * Stack of open calls for one thread, where pos is the next free slot. Entry writes at pos and
     * moves it up; release moves it down and reads that slot, so pairing is last-in-first-out, at
     * most MAXLEN deep.
     */
    private static final class Entries {
        private int            pos    = 0;
        private static int     MAXLEN = 100;
        private Entry[]        entries;

        public Entries() {
            entries = new Entry[MAXLEN];
            pos = 0;
          }

        private void increment() {
            pos++;
        }

        /**
         * Fails loudly when releases outnumber entries on this thread, before pos can index below
         * the array.
         */
        private void decrement() {
            pos--;
            if (pos < 0)
                throw new AssertionError(
                        "pos lessthan zero, release() invoke times more than entry()");

        }

        /**
         * A non-null slot here means an earlier call at this depth was never released; it is
         * logged and then overwritten.
         */
        private void start(String name) {
            if (entries[pos] != null)
                log.error("time[pos] must be null" + pos);
          entries[pos] = new Entry(name);
        }

        private int elapsed(String name) {
            if (pos < 0)
                return -1;
            if (pos > MAXLEN - 1)
                return 0;
            if (entries[pos] == null)
                return -1;
            Entry entry = entries[pos];
            // A mismatch means the top record belongs to another guard, but it is still consumed.
            // E.g. enter A, enter B, release A: B's record is popped, the error is logged, and A's
            // count is lowered using B's timing.
            if (name != null && !name.equals(entry.name)){
                log.error("StableSwitch使用存在问题:key="+entry.getName()+",可能存在没有调用release的方法的场景");
            }
            entries[pos] = null;
            return entry.elapsed();
        }
    }

    /**
     * Start time of one admitted call; INVALIDATED uses the no-name form.
     */
    private static final class Entry {
        private long    start;
        private String            name;
        
        public String getName(){
        	return name;
        }

        public Entry() {
            this(null);
        }
        public Entry(String name) {
            this.name = name;
            this.start = System.currentTimeMillis();
        }

        public int elapsed() {
            return (int) (System.currentTimeMillis() - this.start);
        }
    }

    public ConcurrentCircleArray getDetailElapsed() {
        return detailElapsed;
    }

    public int getDetailSize() {
        return detailSize;
    }

    public AtomicInteger getCount() {
        return count;
    }

    public AtomicInteger getCountValve() {
        return countValve;
    }

    public int getAvgElpasedValve() {
        return avgElapsedValve;
    }

    public ValveType getValveType() {
        return valveType;
    }

    /**
     * Replaces the live count valve as well, so a console set applies from the next entry.
     */
    public void setDefaultCountValve(int defaultCountValve) {
        this.defaultCountValve = defaultCountValve;
        this.countValve.set(defaultCountValve);
    }

    public int getEffectCount() {
        return effectCount.get();
    }

    public int getDefaultCountValve() {
        return defaultCountValve;
    }

    public int getLowCountValve() {
        return lowCountValve;
    }

    public void setLowCountValve(int lowCountValve) {
        this.lowCountValve = lowCountValve;
    }

    public void setValveType(ValveType valveType) {
        this.valveType = valveType;
    }

    public void setAvgElapsedValve(int avgElapsedValve) {
        this.avgElapsedValve = avgElapsedValve;
    }

    /**
     * Overwrites the blocked counter; Console uses this to reset the BLOCK column.
     */
    public void setEffectCount(int value) {
        this.effectCount.set(value);
    }

    public int getPassCount() {
        return passCount.get();
    }

    public void setPassCount(int passCount) {
        this.passCount.set(passCount);
    }

    public String getName() {
        return name;
    }

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }

    public boolean isInvalidate() {
        return invalidate;
    }
}
