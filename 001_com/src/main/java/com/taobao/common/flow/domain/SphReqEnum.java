/*
 * Request kinds; LOCAL's string is what SphCall.Paramater.instanceDF stores as its request.
 */
package com.taobao.common.flow.domain;

public enum SphReqEnum {
    LOCAL("local"); // local

    private final String type;

    private SphReqEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
