/*
 * The outcome of a guarded call, as PASSED, RELEASED or BLOCKED, with the fixed int codes 0, 1 and
 * 2.
 */
package com.taobao.common.flow.domain;

public enum SphStatusEnum {

    PASSED(0), RELEASED(1), BLOCKED(2);

    private final int status;

    private SphStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
