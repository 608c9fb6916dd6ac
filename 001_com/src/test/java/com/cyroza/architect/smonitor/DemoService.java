/*
 * Service contract that the aspect and Dubbo tests call through a proxy or remote reference.
 */
package com.cyroza.architect.smonitor;

public interface DemoService {

    String hello(String name);

    String slow(String first, String second) throws InterruptedException;
}
