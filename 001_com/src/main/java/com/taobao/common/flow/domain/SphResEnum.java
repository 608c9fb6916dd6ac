/*
 * Resource kinds, each mapped to a prefix string ending in a colon, such as "method:"; LOCAL's
 * prefix is the fixed resource in several SphCall.Paramater factories.
 */
package com.taobao.common.flow.domain;

public enum SphResEnum {

    METHOD("method:"), DS("ds:"), MODULE("module:"), LOCAL("local:"), DIY("diy:");

    private final String type;
    private SphResEnum(String type) {
        this.type = type;
    }
	public String getType() {
		return type;
	}
    
}
