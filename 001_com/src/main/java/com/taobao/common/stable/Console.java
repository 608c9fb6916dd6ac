/*
 * Text console for the registered Sph guards. The command string selects one action: show every
 * guard's counters as a table, change single guard settings, load or write the switch
 * configuration through SphDRuntime, or replace SphCons.BIPLIST. Any other command prints help.
 * Arguments arrive as an &-joined query string. The set action sends them through
 * parseSetParameter into key, setting and int triples, and the other actions read plain name-value
 * pairs from string2Parameters. Each branch returns the text to show, and the only state it
 * touches is in SphDRuntime and SphCons.
 */
package com.taobao.common.stable;

import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.command.SetParameter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Console {
    /**
     * command=show显示信息 command=set&key.valve=20... command=wcf&path=固化开关状态 command=rcf&path=加载开关状态
     */
    public static String command(String command, String args) {
        // Builds a fixed-width table with one row per registered guard, in the header's column
        // order: the BLOCK column is the effectCount, and QPS and AVG come from the guard's sample
        // ring.
        if (SphCons.COMMAND_1.equals(command)) {
            // 显示全部
            Map<String, Sph> ctsphMap = SphDRuntime.getAllSphs();
            Set<Map.Entry<String, Sph>> sets = ctsphMap.entrySet();
            StringBuffer result = new StringBuffer();
            Formatter formatter = new Formatter(result);
            formatter.format("%-15s %-11s %-6s %-8s %-8s %-8s %-9s %-6s %-6s\n", "key", "COUNTVALVE",
                    "COUNT", "PASS", "QPS", "BLOCK", "AVGVALVE", "AVG", "TYPE");
            for (Map.Entry<String, Sph> entry : sets) {
                formatter.format("%-15s ", entry.getKey());
                // Every registered Sph is cast to CtSph here because the columns need its getters.
                CtSph sph = (CtSph) entry.getValue();
                int[] avgQps = null;
                if (sph.getDetailElapsed() != null){
                    avgQps = sph.getDetailElapsed().getQpsAndAvg();
                } else {
                    // Two zeros are enough because only index 0 (average) and index 1 (rate) are
                    // read below; the ring's blocked count at index 2 is not printed.
                    avgQps = new int[]{0,0};
                }
                formatter.format("%-11s ", sph.getCountValve());
                formatter.format("%-6s ", sph.getCount());
                formatter.format("%-8s ", sph.getPassCount());
                formatter.format("%-8s ", avgQps[1]);
                formatter.format("%-8s ", sph.getEffectCount());
                formatter.format("%-9s ", sph.getAvgElpasedValve());
                formatter.format("%-6s ", avgQps[0]);
                formatter.format("%-6s ", sph.getValveType()==null?null:sph.getValveType().getIntValue());
                formatter.format("\n");
            }
            return result.toString();
        } else if (SphCons.COMMAND_2.equals(command)) {
            // Each parsed triple is applied on its own; e.g. args "s1.cv=10&s1.b=0" sets s1's
            // count valve to 10 and then clears its blocked count.
            List<SetParameter> setParameters = parseSetParameter(args);
            // key.valve=20
            StringBuffer result = new StringBuffer();
            for (SetParameter setParameter : setParameters) {
                CtSph sph = (CtSph) SphDRuntime.getInterfaseSph(setParameter.getKey());
                if (sph != null) {
                    // Setting names map as follows: cv to count valve (both default and current),
                    // t to valve type by its int, av to average-elapsed valve, b to blocked count,
                    // and invalidate to the bypass flag.
                    if ("cv".equals(setParameter.getValve())) {
                        sph.setDefaultCountValve(setParameter.getValue());
                    } else if ("t".equals(setParameter.getValve())) {
                        sph.setValveType(ValveType.getValveType(setParameter.getValue()));
                    } else if ("av".equals(setParameter.getValve())) {
                        sph.setAvgElapsedValve(setParameter.getValue());
                    } else if ("b".equals(setParameter.getValve())) {
                        sph.setEffectCount(setParameter.getValue());
                    } else if ("invalidate".equals(setParameter.getValve())) {
                        // Only 1 turns the bypass on; any other number turns it off.
                        int value = setParameter.getValue();
                        if (value == 1) {
                            sph.setInvalidate(true);
                        } else {
                            sph.setInvalidate(false);
                        }
                    }
                    
                    // A known key is echoed even when its setting name matched none of the
                    // branches above, so the echo alone does not show that anything changed.
                    result.append(setParameter.getKey() + "." + setParameter.getValve() + "=" + setParameter.getValue());
                    result.append("\n");
                } else {
                    // A key with no registered guard adds this line but does not stop the
                    // remaining triples.
                    result.append("error command");
                    result.append("\n");
                }
            }
            return result.toString();
        } else if (SphCons.COMMAND_3.equals(command)) {
            // Only the path value is read; without one, null goes to SphDRuntime and appears in
            // the returned message.
            Map<String, String> parameters = string2Parameters(args);
            String path = parameters.get("path");
            SphDRuntime.init(path);
            return "load conf from " + path;
        } else if (SphCons.COMMAND_4.equals(command)) {
            Map<String, String> parameters = string2Parameters(args);
            String path = parameters.get("path");
            SphDRuntime.write(path);
            return "write conf to " + path;
        } else if (SphCons.COMMAND_12.equals(command)) {
            Map<String, String> parameters = string2Parameters(args);
            String bip = parameters.get("bip");
            // Without a bip value the current list is left as it is; otherwise a fresh list built
            // from the comma-split value replaces it instead of extending it.
            if (bip != null) {
                String[] bips = bip.split(",");
                SphCons.BIPLIST = new ArrayList<String>();
                for (String ip : bips) {
                    SphCons.BIPLIST.add(ip);
                }
            }
            // Returns the raw bip value, or null when it was absent.
            return bip;
        } else {
            // Any command that matches none of the constants above gets this help text.
            StringBuffer result = new StringBuffer();
            result.append("show command=show (display stable-switch status)\n");
            result.append("set  command=set&k.cv=10&k.av=200&k.b=0 ...(set stable-switch status)\n");
            result
                    .append("     tip: cv=?(reset count_valve),av=?(reset responsetime_valve),b=?(reset block count)\n");
            result
                    .append("wcf  command=wcf&path=...(write stable-switch status to specified path)\n");
            result
                    .append("     example:command=wcf&path=/home/admin/bin/sw.conf(write stable-switch conf to /home/admin/bin/sw.conf)\n");
            result
                    .append("rcf  command=rcf&path=...(load  stable-switch status from specified path)\n");
            return result.toString();
        }
    }

    /**
     * Splits on & and then =, and splits the name on a literal dot; a pair is kept only with
     * exactly one = and exactly one dot. E.g. "a.cv=10&a.b.c=1&a.t=" yields only (a, cv, 10): the
     * second name has two dots, and split drops the third pair's empty value, leaving one part.
     */
    private static List<SetParameter> parseSetParameter(String args) {
        List<SetParameter> setParameters = new ArrayList<SetParameter>();
        if (args != null && args.length() > 0) {
            String[] pairs = args.split("&");
            if (pairs == null || pairs.length <= 0) {
                return setParameters;
            }
            for (String pair : pairs) {
                String[] para = pair.split("=");
                if (para != null && para.length == 2) {
                    String prefix = para[0];
                    String suffix = para[1];
                    String[] keyset = prefix.split("\\.");
                    if (keyset != null && keyset.length == 2) {
                        try {
                            SetParameter sp = new SetParameter(keyset[0], keyset[1], Integer.parseInt(suffix));
                            setParameters.add(sp);
                        } catch (NumberFormatException e) {
                            // a value that is not a number skips only its own pair
                        }
                    }
                }
            }
        }
        return setParameters;
    }

    /**
     * Same & and = splitting, without the dot step. A later duplicate name overwrites an earlier
     * one, so "path=a&path=b" gives b, and a value that itself contains = is dropped.
     */
    private static Map<String, String> string2Parameters(String args) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (args != null && args.length() > 0) {
            String[] pairs = args.split("&");
            if (pairs == null || pairs.length <= 0) {
                return parameters;
            }
            for (String pair : pairs) {
                String[] para = pair.split("=");
                if (para != null && para.length == 2) {
                    parameters.put(para[0], para[1]);
                }
            }
        }
        return parameters;
    }
    
    /**
     * Demo run: builds four count guards and a StSph entered 1000 times, prints every registered
     * guard, then writes the configuration through the wcf command.
     */
    public static void main(String[] args) throws InterruptedException {
        new CtSph("s1", 10, 200, ValveType.COUNT_VALVE_TYPE);
        new CtSph("s2", 11, 210, ValveType.COUNT_VALVE_TYPE);
        new CtSph("s3", 12, 220, ValveType.COUNT_VALVE_TYPE);
        new CtSph("s4", 13, 230, ValveType.COUNT_VALVE_TYPE);
        StSph sph5 = new StSph(true);
        for (int i = 0; i < 1000; i++) {
            sph5.entry();
        }
        Map<String, Sph> allSphs = SphDRuntime.getAllSphs();
        for (Map.Entry<String, Sph> et : allSphs.entrySet()) {
            System.out.println(et.getKey() + "=" + et.getValue());
        }
        String result = command("wcf", "path=D:/sswitch.conf");
        System.out.println(result);
    }
}
