/*
 * Finds which threads of this JVM use the most CPU by running top in thread mode on the process's
 * own id, then matches each thread to its jstack stack by native id. executeCmd runs both tools
 * and returns their output lines, and getTextBlock splits those lines into blank-line-separated
 * blocks. analyseInfoByTop and analyseInfoByJstack parse the blocks, and processThreadStatInfo
 * merges the top samples into one sorted list. getTopCPUThreads renders the result as plain text,
 * dumpThreadInfoOrderByCpu renders it as JSON, and the rest are small string, map and
 * network-address helpers.
 */
package com.cyroza.architect.dynamicadmin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class ListBusyThreads {
    /**
     * Holds one thread's row from top: threadId is the native thread id in decimal, cpuUsage is
     * the %CPU column, and cpuTime is the TIME+ column converted to seconds.
     */
    public static class ThreadStatInfo {
        public int threadId;
        public float cpuUsage;
        public float cpuTime;
    }
    public static void main(String[] args){
        String topCPUThreads = findTopCPUThreads();
        System.out.println(topCPUThreads);
    }

    public static String findTopCPUThreads(){
        // Uses a one-second interval and a single top sample, and prints at most 30 threads with
        // stacks.
        return getTopCPUThreads(1, 1, 30, getPid());
    }


    /**
     * Threads come out in descending CPU order. The limit counts only threads that also have a
     * jstack block, so when jstack fails every thread is listed without a stack. Returns null when
     * top fails.
     */
    private static String getTopCPUThreads(int inteval, int executionCount, int limit, String pid){
        List<List<ThreadStatInfo>> threadInfos = getJavaThreadsInfo(pid, executionCount, inteval);
        if(null == threadInfos){
            System.out.println("Getting java threads info failed.");
            return null;
        }
        List<ThreadStatInfo> statInfos = processThreadStatInfo(threadInfos);
        Map<String, List<String>> threadInfoMap = getJavaThreadsDumpInfo(pid);
        int index = 0;
        StringBuilder cpuThreads = new StringBuilder();
        for(ThreadStatInfo stat : statInfos){
            // The cast binds before the division, so minutes and seconds come from whole seconds
            // and hundredths from the scaled value. For example, 125.5 seconds gives 2:5.50, with
            // the seconds not zero-padded.
            String cpuTime = String.valueOf((int) stat.cpuTime / 60);
            cpuTime += ":";
            cpuTime += String.valueOf((int)stat.cpuTime % 60);
            cpuTime += ".";
            cpuTime += String.valueOf((int)(stat.cpuTime * 100)%100);
            // %x and %d print the same id in hex and decimal; the hex form is what jstack shows as
            // nid.
            String format = String.format("\nThread id is 0x%x=%d.    %%CPU:%.2f    CpuTime:%s\n",
                    stat.threadId,
                    stat.threadId,
                    stat.cpuUsage,
                    cpuTime);
            cpuThreads.append(format);
            // Integer.toHexString yields lowercase hex without 0x, the same form
            // analyseInfoByJstack uses as its keys.
            List<String> list = threadInfoMap == null ? null
                    : threadInfoMap.get(Integer.toHexString(stat.threadId));
            if(list == null || list.isEmpty()){
                continue;
            }
            for (String str : list) {
                cpuThreads.append("\n    " + str);
            }
            cpuThreads.append("\n");
            index++;
            if(index >= limit){
                break;
            }
        }

        return cpuThreads.toString();
    }

    public static Map<String,List<String>> getJavaThreadsDumpInfo(String pid){
        // Reads the JAVA_HOME system property, not the environment variable; when it is unset,
        // jstack must be found on the PATH.
        String javaHome = System.getProperty("JAVA_HOME");
        String command = "jstack " + pid;
        if(!isEmpty(javaHome)){
            command = javaHome + File.separator + "bin" + File.separator + command;
        }

        List<String> lines = executeCmd(command);
        if(lines == null){
            System.out.println("Execute jstack command failed");
            return null;
        }
        return analyseInfoByJstack(lines);
    }
    /**
     * Merges several top samples into one entry per thread, with cpuUsage as a weighted average in
     * which later samples weigh more. cpuTime keeps the value from the last sample that contains
     * the thread. The result is sorted by usage, then by cpuTime, both descending.
     */
    public static List<ThreadStatInfo> processThreadStatInfo(List<List<ThreadStatInfo>> threadInfos){
        List<ThreadStatInfo> result = new LinkedList<ListBusyThreads.ThreadStatInfo>();
        int count = threadInfos.size();
        // The weights 2, 4, ..., 2n sum to n(n+1), so together they add up to 1. With three
        // samples they are 2/12, 4/12 and 6/12; a single sample gets 2/2, so its raw value is
        // kept.
        int totalWeight = (count + 1)  * count;
        int[] ratio = new int[count];
        for(int i = 0; i < count; i++){
            ratio[i] = (i + 1) * 2;
        }

        Map<Integer, ThreadStatInfo> map = new HashMap<Integer, ThreadStatInfo>();
        int index = 0;
        for(List<ThreadStatInfo> l : threadInfos){
            for(ThreadStatInfo varStatInfo : l){
                ThreadStatInfo statInfo = map.get(varStatInfo.threadId);
                if(null == statInfo){
                    statInfo = new ThreadStatInfo();
                    statInfo.threadId = varStatInfo.threadId;
                    map.put(statInfo.threadId, statInfo);
                }
                // A thread missing from a sample adds nothing for that sample, which lowers its
                // average.
                statInfo.cpuUsage += varStatInfo.cpuUsage * ratio[index] / totalWeight;
                statInfo.cpuTime = varStatInfo.cpuTime;
            }
            index++;
        }

        result.addAll(map.values());
        Collections.sort(result, new Comparator<ThreadStatInfo>() {
            @Override
            public int compare(ThreadStatInfo o1, ThreadStatInfo o2) {
                // Values are compared at two decimals, truncated, so 12.345 and 12.349 tie on
                // usage and fall through to cpuTime.
                int v1 = (int) (o1.cpuUsage * 100);
                int v2 = (int) (o2.cpuUsage * 100);
                if(v2 != v1){
                    return v2 - v1;
                }
                v1 = (int) (o1.cpuTime * 100);
                v2 = (int) (o2.cpuTime * 100);
                return v2-v1;
            }
        });
        return result;
    }
    /**
     * Keys each jstack thread block by its nid in hex without 0x. Blocks whose first line is not a
     * thread header, such as the dump's title lines, are dropped.
     */
    protected static Map<String, List<String>> analyseInfoByJstack(List<String> infos){
        Iterator<String> iter = infos.iterator();
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        List<String> textBlock = null;
        while((textBlock = getTextBlock(iter, "")) != null){
            assert(textBlock.size() > 0);

            // The header must carry prio, tid and nid in that order, as in a line like "main" #1
            // prio=5 os_prio=0 tid=0x... nid=0x1a2b runnable.
            if(!textBlock.get(0).trim().matches("^\".+\"\\s+.*prio=.+\\s+tid=0x[0-9|a-f]+\\s+nid=0x[0-9|a-f]+\\s+.+$")){
                continue;
            }

            // Group 1 captures the nid digits after 0x.
            Pattern p = Pattern.compile("^\".+\"\\s+.*prio=.+\\s+tid=0x[0-9|a-f]+\\s+nid=0x([0-9|a-f]+)\\s+.+$");
            Matcher m = p.matcher(textBlock.get(0));
            if(!m.find()){
                System.out.println("Get thread id failed. line is " + textBlock.get(0));
                continue;
            }

            // A repeated nid replaces the earlier block.
            result.put(m.group(1), textBlock);
        }

        return  result;
    }

    /**
     * Turns top's batch output into one list per iteration. Each iteration yields a summary block
     * starting with "top -" and a table block starting with the PID header, and only table blocks
     * are parsed.
     */
    protected static List<List<ThreadStatInfo>> analyseInfoByTop(List<String> infos){
        Iterator<String> iter = infos.iterator();
        List<List<ThreadStatInfo>> statInfoResult = new ArrayList<List<ThreadStatInfo>>();
        List<String> textBlock = null;
        while((textBlock = getTextBlock(iter, "")) != null){
            assert(textBlock.size() > 0);
            if(textBlock.get(0).trim().startsWith("top -")){
                continue;
            }
            if(!textBlock.get(0).trim().startsWith("PID ")){
                continue;
            }

            List<ThreadStatInfo> statInfoOnce = new LinkedList<ThreadStatInfo>();
            Iterator<String> iter2 = textBlock.iterator();
            //Skip head line
            iter2.next();

            // Columns follow top's default layout: 0 is PID, which is the thread id because -H
            // lists threads; 8 is %CPU and 10 is TIME+. A row with fewer fields or non-numeric
            // values throws out of this method.
            while (iter2.hasNext()) {
                String line = iter2.next().trim();
                String[] els = line.split("\\s+");
                ThreadStatInfo statInfo = new ThreadStatInfo();
                statInfo.threadId = Integer.parseInt(els[0]);
                statInfo.cpuUsage = Float.parseFloat(els[8]);
                String[] cpuTimes = els[10].split(":");
                // TIME+ is minutes:seconds.hundredths, so 1:23.45 becomes 83.45 seconds.
                statInfo.cpuTime = Integer.parseInt(cpuTimes[0])*60 + Float.parseFloat(cpuTimes[1]);
                statInfoOnce.add(statInfo);
            }
            statInfoResult.add(statInfoOnce);
        }
        return statInfoResult;
    }

    public static List<List<ThreadStatInfo>> getJavaThreadsInfo(String pid, int executeCount, int interval){
        // -b gives plain batch text, -H one row per thread, -d the seconds between samples, -n the
        // sample count, and -p limits output to this process.
        List<String> result = executeCmd("top -bH -d " + interval + " -n " + executeCount + " -p " + pid);
        if(null == result){
            return null;
        }

        return analyseInfoByTop(result);
    }

    public static HashMap<String, String> getParamMap(String[] args){
        HashMap<String, String> paramMap = new HashMap<String, String>();
        for (String arg : args) {
            // Splits at the first '=' only: a=b=c maps a to b=c, a bare flag maps to an empty
            // string, and a repeated name keeps its last value.
            int index = arg.indexOf('=');
            String name = null;
            String value = null;
            if(index < 0){
                name = arg;
            } else {
                name = arg.substring(0, index);
                value = arg.substring(index + 1);
            }

            if(null == value){
                value = "";
            }

            paramMap.put(name, value);
        }

        return paramMap;
    }

    /**
     * Null-safe equality: two nulls count as equal, while one null and one non-null do not.
     */
    public static boolean isStringEquals(String s1, String s2){
        if (s1 != null) {
            return s1.equals(s2);
        } else {
            if (s2 == null) {
                return true;
            }
            return false;
        }
    }

    public static boolean isEmpty(String v){
        return v == null || v.length() == 0;
    }
    /**
     * Get value, if no mapping return null.
     *
     * @param map The map object to be quried
     * @param key key
     *
     * @return The value bound the key
     */
    public static String getValue(Map<String, String> map, String key){
        return getValue(map, key, null);
    }

    /**
     * Get value, if no mapping return default value.
     *
     * @param map The map object to be quried
     * @param key key
     * @param defaultValue The default value
     *
     * @return The value bound the key or default value if the key has not bound a value
     */
    public static String getValue(Map<String, String> map, String key, String defaultValue){
        // Because the value is trimmed first, a whitespace-only value also falls back to
        // defaultValue.
        String value = map.get(key);
        if(value != null){
            value = value.trim();
        }

        if(isEmpty(value)){
            return defaultValue;
        }

        return value;
    }
    /**
     * Returns the next run of lines between separators, skipping any leading separators. A line
     * counts as a separator when it equals textBlockSep or, for a non-empty textBlockSep, matches
     * it as a regex. Null comes back only when the iterator is exhausted with nothing collected,
     * which ends the callers' loops.
     */
    public static List<String> getTextBlock(Iterator<String> iter, String textBlockSep){
        List<String> cells = new LinkedList<String>();

        while (iter.hasNext()) {
            String tempStr = iter.next();
            if(isStringEquals(tempStr, textBlockSep)
                    || (!isEmpty(textBlockSep) && tempStr.matches(textBlockSep))){
                if(cells.size() == 0){
                    continue;
                } else {
                    break;
                }
            } else {
                cells.add(tempStr);
            }
        }
        if(!iter.hasNext() && cells.size() == 0){
            return null;
        }

        return cells;
    }

    /**
     * Exetute command cmd.
     *
     * @param cmd The command to be executed
     *
     * @return If error occurs or command execute failed, return null, otherwise return a list of string,
     *         each object corresponding to a line
     */
    public static List<String> executeCmd(String cmd){
        // Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
        // pipes or quoting are not interpreted. Only standard output is read, and its lines are
        // returned only on exit status 0. A non-zero exit, an IOException or an interruption
        // returns null.
        Process p = null;
        BufferedReader br = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            List<String> result = new ArrayList<String>();
            String str = null;
            while((str = br.readLine()) != null){
                result.add(str);
            }

            try {
                if(p.waitFor() == 0){
                    return result;
                }
            } catch (InterruptedException e) {
                return null;
            }
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
            if(p != null){
                // The process is destroyed in every outcome, including after a normal exit.
                p.destroy();
            }
        }

        return null;
    }

    public static List<String> getAllLocalHostIP() throws SocketException{
        List<String> ips = new ArrayList<String>();
        Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        InetAddress ip = null;
        while (allNetInterfaces.hasMoreElements()){
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()){
                ip = addresses.nextElement();
                // Only IPv4 addresses are collected, in the order the interfaces are enumerated.
                if (ip != null && ip instanceof Inet4Address){
                    ips.add(ip.getHostAddress());
                }
            }
        }

        return ips;
    }

    public static String getLocalHostIP() throws SocketException{
        List<String> allLocalHostIP = getAllLocalHostIP();
        for (String ip : allLocalHostIP) {
            if(!ip.equals("127.0.0.1") && !ip.equals("0.0.0.0")){
                return ip;
            }
        }

        return null;
    }

    /**
     * Builds JSON with "threads", the sorted per-thread usage from getThreadCpuUsage, and
     * "stacks", the jstack blocks keyed by hex nid. The threadId fields inside threads match those
     * keys.
     */
    public static String dumpThreadInfoOrderByCpu(){
        JSONObject json = new JSONObject();

        String pid = getPid();
        json.element("threads", getThreadCpuUsage(pid));
        Map<String, List<String>> threadInfoMap = getJavaThreadsDumpInfo(pid);
        json.element("stacks", threadInfoMap);
        return json.toString();
    }

    public static String getPid(){
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int pos = name.indexOf('@');
        // Relies on the runtime name having the form pid@host; without an '@' the substring call
        // throws.
        return name.substring(0, pos);
    }

    public static Map<String, Map<String, String>> getThreadCpuUsage(String pid){
        List<List<ThreadStatInfo>> threadInfos = getJavaThreadsInfo(pid, 1, 1);
        if(threadInfos == null){
            return  null;
        }
        List<ThreadStatInfo> statInfos = processThreadStatInfo(threadInfos);
        // LinkedHashMap keeps the sorted order. Entries are keyed by the decimal id, while the
        // threadId field holds the hex form.
        Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String,String>>();
        for(ThreadStatInfo ts : statInfos){
            Map<String, String> m = new HashMap<String, String>();
            m.put("threadId", String.format("%x", ts.threadId));
            m.put("cpuTime", String.valueOf(ts.cpuTime));
            m.put("cpuUsage", String.valueOf(ts.cpuUsage));
            ret.put(String.valueOf(ts.threadId), m);
        }
        return ret;
    }
}
