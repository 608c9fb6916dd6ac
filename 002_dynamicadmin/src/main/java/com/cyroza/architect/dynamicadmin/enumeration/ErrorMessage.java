package com.cyroza.architect.dynamicadmin.enumeration;

public enum ErrorMessage {
    /** 不支持的log类型 */
    LOG_TYPE_NOT_SUPPORTED("日志类型不支持,当前只支持log4j,logback"),
    /** 方法不存在 */
    METHOD_NOT_FOUND("方法不存在"),
    /** 字段不存在 */
    FIELD_NOT_FOUND("字段不存在"),
    /** 类不存在 */
    CLASS_NOT_FOUND("类不存在"),
    /** 非法操作 */
    ILLEGAL_OPERATE("非法操作"),
    /** 基本类型不能设置为空 */
    PRIMITIVE_TYPE_CANNT_BE_NULL("基本数据类型不能为null"),
    /** 不是Unix系统 */
    NOT_UNIX_SYSTEM("不是UNIX/LINUX操作系统"),
    /** 未知错误 */
    UNKNOWN_ERROR("未知异常,请在客户端日志中查看");
    
    private String message;
    
    private ErrorMessage(String message) {
        this.message = message;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * 错误的具体细节. The constant is shared by every request, so the detail is not kept in its
     * message.
     * 
     * @param detail
     * @return
     */
    public ErrorMessage detail(String detail) {
        return this;
    }
}
