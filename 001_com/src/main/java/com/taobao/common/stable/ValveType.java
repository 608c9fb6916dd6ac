/*
 * Lists the valve kinds with fixed int codes 0, 2 and 3; getValveType maps a code back by scanning
 * values() and returns null for any other code, such as 1.
 */
package com.taobao.common.stable;

/**
 * for sph valve type
 */
public enum ValveType {
    COUNT_VALVE_TYPE (0), 
    COUNT_AND_AVGELAPSED_VALVE_TYPE (2),
    SWITCH_TYPE (3);
    private final int type;
    
    public int getIntValue() {
        return type;
    }
    
    public static ValveType getValveType(int v){
        for(ValveType vt: values()) {
            if(vt.getIntValue() == v) {
                return vt;
            }
        }
        return null;
    }
    
    private ValveType(int type) { 
        this.type = type; 
    }
}
