package com.taobao.common.stable.command;

/**
 * One pair of a set command, such as key.cv=20: the sph key, the valve name and its value.
 */
public class SetParameter {
    private final String key;
    private final String valve;
    private final int    value;

    public SetParameter(String key, String valve, int value) {
        this.key = key;
        this.valve = valve;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValve() {
        return valve;
    }

    public int getValue() {
        return value;
    }
}
