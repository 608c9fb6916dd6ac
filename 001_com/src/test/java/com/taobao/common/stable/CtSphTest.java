/*
 * Tests CtSph entry and release against its count valve and its bypass through invalidate. It also
 * covers the StSph switch and SphCall.invoke, whose callback runs only after a passing entry.
 */
package com.taobao.common.stable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CtSphTest {

    @Test
    public void valveRefusesPastItsCountAndReleaseFreesASlot() {
        // Valve 2: two entries pass and the third is refused as one effect; release gives false
        // then true, and after another entry the pass count is 3 with 2 held.
        CtSph sph = new CtSph("valve", 2);
        assertTrue(sph.entry());
        assertTrue(sph.entry());
        assertFalse(sph.entry());
        assertEquals(1, sph.getEffectCount());
        assertFalse(sph.release());
        assertTrue(sph.release());
        assertTrue(sph.entry());
        assertEquals(3, sph.getPassCount());
        assertEquals(2, sph.getCount().get());

        // While invalidated, entries pass without raising the count, which stays at 2.
        sph.setInvalidate(true);
        assertTrue(sph.entry());
        assertTrue(sph.entry());
        assertEquals(2, sph.getCount().get());
    }

    @Test
    public void releaseMatchesItsEntryWhenInvalidateChangesBetween() {
        // A release undoes only what its own entry did: an entry counted before invalidate is
        // still released.
        CtSph sph = new CtSph("toggled", 1);
        assertTrue(sph.entry());
        sph.setInvalidate(true);
        assertTrue(sph.release());
        sph.setInvalidate(false);
        assertEquals(0, sph.getCount().get());

        // An entry made while invalidated is not counted, so its release leaves the count at 0,
        // and the next entry still passes.
        sph.setInvalidate(true);
        assertTrue(sph.entry());
        sph.setInvalidate(false);
        assertTrue(sph.release());
        assertEquals(0, sph.getCount().get());
        assertTrue(sph.entry());
    }

    @Test
    public void switchOpensOnlyAtOne() {
        // StSph opens for true or the int 1 and stays closed for 2; ValveType has no type for 1.
        assertTrue(new StSph(true).entry());
        assertFalse(new StSph(false).entry());
        assertFalse(new StSph(2).entry());
        assertNull(ValveType.getValveType(1));
    }

    @Test
    public void invokeRunsTheCallbackOnlyOnEntryAndAlwaysReleases() {
        final int[] calls = new int[1];
        SphCall call = new SphCall() {
            Object callBack() {
                return ++calls[0];
            }
        };
        CtSph sph = new CtSph("call", 1);
        assertEquals(1, call.invoke(sph));
        // invoke released the slot after the callback.
        assertEquals(0, sph.getCount().get());
        // With the valve at 0 invoke returns null without running the callback, which stays at one
        // call, and records one effect.
        sph.setDefaultCountValve(0);
        assertNull(call.invoke(sph));
        assertEquals(1, calls[0]);
        assertEquals(1, sph.getEffectCount());
    }
}
