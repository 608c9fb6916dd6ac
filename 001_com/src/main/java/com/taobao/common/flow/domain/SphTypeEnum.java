/*
 * Kinds of check (white lists, black lists, flow control, QPS and dependency flow), each with a
 * string type name and an index from 1 to 10 in declaration order. SphCall.getParamater keys its
 * map by these constants.
 */
package com.taobao.common.flow.domain;

public enum SphTypeEnum {

    INTERFACE_WHITE("white_list_interface", 1), 	// 白名单
    DIY_WHITE("white_list_customer", 2),			// 白名单
    APP_BLACK("black_list_app", 3),					// 黑名单
    INTERFACE_BLACK("black_list_interface", 4),		// 黑名单
    DIY_BLACK("black_list_customer", 5),			// 黑名单
    APP_FLOW("flow_control_app", 6),				// 流控
    INTERFACE_FLOW("flow_control_interface", 7),	// 流控
    QPS_APP("qps_app", 8),							// QPS
    QPS_INTERFACE("qps_interface", 9),				// QPS
    DEPENDY_FLOW("flow_control_dependency", 10);				// 依赖流控

    private final String type;
    private final int index;

    private SphTypeEnum(String type, int index) {
        this.type = type;
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
