/*
 * Test target whose hello counts the calls that actually reach it and whose slow sleeps before
 * echoing. Tests use these to tell refused calls from run ones and to trigger slow-call logging.
 */
package com.cyroza.architect.smonitor;

import com.cyroza.architect.smonitor.annotation.TimeWatcher;

import java.util.concurrent.atomic.AtomicInteger;

public class DemoServiceImpl implements DemoService {

    public final AtomicInteger calls = new AtomicInteger();

    public String hello(String name) {
        calls.incrementAndGet();
        return "hello " + name;
    }

    @TimeWatcher(timeout = 20)
    public String slow(String first, String second) throws InterruptedException {
        // Sleeps for the number of milliseconds given in first, then returns second unchanged; a
        // non-numeric first throws NumberFormatException.
        Thread.sleep(Long.parseLong(first));
        return second;
    }
}
