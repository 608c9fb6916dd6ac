/*
 * Conversion mode carried by SphCall.Paramater; each constant holds the fixed int code 1, 2 or 3.
 */
package com.taobao.common.flow.domain;

public enum SphConvertEnum {

    CONVERT(1), NO_CONVERT(2), CONVERT_AND_ROLLBACK(3);

    private final int type;

    private SphConvertEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
