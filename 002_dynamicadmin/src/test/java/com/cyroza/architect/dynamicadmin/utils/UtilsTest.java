/*
 * Unit tests for TypeConvertor, which turns type names and strings into typed method arguments,
 * and for ListBusyThreads, which parses top batch output and jstack dumps. The ListBusyThreads
 * test feeds fixed lines of text, two top samples and a short dump, and checks the parsed and
 * merged figures. Failing inputs, an unsupported type and an unknown class name, must throw their
 * exceptions.
 */
package com.cyroza.architect.dynamicadmin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void convertsEverySupportedType() throws Exception {
        List<String> names = Arrays.asList("int", "long", "short", "byte", "double", "float", "boolean", "char",
                "java.lang.Integer", "java.lang.String");
        Class<?>[] types = TypeConvertor.convertFromTypeString(names);
        assertArrayEquals(new Class<?>[] {int.class, long.class, short.class, byte.class, double.class, float.class,
                boolean.class, char.class, Integer.class, String.class}, types);
        Object[] args = TypeConvertor.convertToMethodArgs(types,
                Arrays.asList("1", "2", "3", "4", "5.5", "6.5", "true", "x", "9", "text"));
        // Each value takes the type at its position, so "x" as char gives 'x', and "9" as
        // java.lang.Integer gives an Integer equal to the boxed int 9.
        assertArrayEquals(new Object[] {1, 2L, (short) 3, (byte) 4, 5.5d, 6.5f, true, 'x', 9, "text"}, args);
        // A null name list gives no types, and null values give an empty argument array.
        assertEquals(0, TypeConvertor.convertToMethodArgs(TypeConvertor.convertFromTypeString(null), null).length);
        assertTrue(TypeConvertor.isTypeSupported(Boolean.class));
        assertFalse(TypeConvertor.isTypeSupported(Date.class));
        try {
            TypeConvertor.convertFromString(Date.class, "1");
            fail("converted an unsupported type");
        } catch (IllegalArgumentException expected) {
        }
        try {
            TypeConvertor.convertFromTypeString(Arrays.asList("com.foo.Missing"));
            fail("found a missing class");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void joinsTopSamplesAndJstackBlocks() {
        List<String> top = Arrays.asList(
                "top - 10:00:00 up 1 day,  1 user,  load average: 0.10, 0.20, 0.30",
                "Threads:   2 total,   1 running,   1 sleeping",
                "",
                "    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
                "    101 admin     20   0 4000000 200000  20000 R  30.0   1.0   1:02.50 java",
                "    102 admin     20   0 4000000 200000  20000 S   0.0   1.0   0:00.10 java",
                "",
                "top - 10:00:01 up 1 day,  1 user,  load average: 0.10, 0.20, 0.30",
                "",
                "    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
                "    101 admin     20   0 4000000 200000  20000 R   6.0   1.0   1:03.00 java",
                "    102 admin     20   0 4000000 200000  20000 S  60.0   1.0   0:00.70 java");
        // Each "top -" header starts a new sample, so the two headers give two samples.
        List<List<ListBusyThreads.ThreadStatInfo>> samples = ListBusyThreads.analyseInfoByTop(top);
        assertEquals(2, samples.size());
        // Thread 101's TIME+ of 1:02.50 is 1 × 60 + 2.50 = 62.5 seconds.
        assertEquals(62.5f, samples.get(0).get(0).cpuTime, 0.001f);

        List<ListBusyThreads.ThreadStatInfo> merged = ListBusyThreads.processThreadStatInfo(samples);
        assertEquals(102, merged.get(0).threadId);
        // Both expected usages equal (first + 2 × second) / 3. Thread 102 gives (0.0 + 120.0) / 3
        // = 40.0 and thread 101 gives (30.0 + 12.0) / 3 = 14.0, and the busier thread is expected
        // first.
        assertEquals(40.0f, merged.get(0).cpuUsage, 0.001f);
        assertEquals(14.0f, merged.get(1).cpuUsage, 0.001f);
        // 63.0 matches thread 101's TIME+ of 1:03.00 in the later sample.
        assertEquals(63.0f, merged.get(1).cpuTime, 0.001f);

        List<String> jstack = Arrays.asList(
                "Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode):",
                "",
                "\"main\" #1 prio=5 os_prio=0 cpu=120.00ms elapsed=5.00s tid=0x00007f0000001000 nid=0x65 runnable  [0x1]",
                "   java.lang.Thread.State: RUNNABLE",
                "\tat Main.run(Main.java:1)",
                "",
                "\"worker\" #9 daemon prio=5 os_prio=0 cpu=1.00ms elapsed=5.00s tid=0x00007f0000002000 nid=0x66 waiting on condition  [0x2]",
                "   java.lang.Thread.State: WAITING (parking)");
        Map<String, List<String>> stacks = ListBusyThreads.analyseInfoByJstack(jstack);
        assertEquals(2, stacks.size());
        // Blocks are keyed by the hex of the thread id, so 101 becomes "65", matching nid=0x65.
        // Each block starts with the quoted header and then the state line, so index 2 is the
        // first frame.
        assertEquals("\tat Main.run(Main.java:1)", stacks.get(Integer.toHexString(101)).get(2));
        // The worker block holds only its header and state lines, and the "Full thread dump" line
        // gets no entry of its own.
        assertEquals(2, stacks.get("66").size());
    }
}
