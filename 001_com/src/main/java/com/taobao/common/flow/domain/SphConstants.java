/*
 * Shared string keys, separators and defaults used by the flow-control code. Every member is final
 * except QPS_PERIOD_CURRENT, a writable static that any code can change at runtime.
 */
package com.taobao.common.flow.domain;

public class SphConstants {

    public final static String DIAMOND_GROUP   = "sentinel";

    public final static int DIAMOND_TIMEOUT    = 2000;                  // timeout

    /**
     * 1000*60*60*24 = 86,400,000, computed in int arithmetic (below Integer.MAX_VALUE) and then
     * widened to long.
     */
    public final static long PERIOD_DAY        = 1000 * 60 * 60 * 24;   // one day in ms

    public final static int QPS_PERIOD_DEFAULT = 10;

    /**
     * Not final: starts at 0 and is shared by all threads with no synchronization.
     */
    public static int QPS_PERIOD_CURRENT = 0;
    
    public final static String JSON_IPS        = "ips";

    public final static String JSON_GROUP      = "groups";

    public final static String QPS_PERIOD      = "qpsPeriod";

    public final static String POOL_NAME       = "poolName";

    public final static String RES_NAME        = "resName";

    public final static String REQ_NAME        = "reqName";

    public final static String PARAM_QPSCOUNT  = "queryQpsCount";
    
    public final static String TYPE            = "type";                //opt type

    public final static String TYPE_QUERY      = "query";

    public final static String TYPE_RESULT     = "result";

    public final static String TYPE_CLEAR      = "clear";
    
    public final static String DIY_KEY		   = "key";
    
    public final static String INTERFACE_NAME  = "interface";

    public final static String PROTOCOL_SP     = "//";

    public final static String PROTOCOL_GROUP  = ":";

    public final static String GROUP_SP        = ",";

    public final static String CLASS_METHOD_SP = ":";
    
    /**
     * A regex-escaped open parenthesis, usable as a String.split pattern, where a bare "(" would
     * be an invalid regex.
     */
    public final static String LEFT_BRACKETS_SP = "\\(";
    
    public final static String PARAMETERS_SP     = ",";
}
