/*
 * Carries a call's outcome as an optional payload plus a list of error messages, and counts as a
 * success only while that list is empty. Static factories build results with data, without data,
 * or with errors. addErrorMessage returns the same object, so calls can be chained, and
 * getErrorMessagesString joins the messages for display.
 */
package com.cyroza.architect.dynamicadmin.dataobject;

import com.cyroza.architect.dynamicadmin.enumeration.ErrorMessage;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * 返回结果
 */
public class ResultDO<Data> implements Serializable {
    
    /**
     * success() returns this one object rather than a fresh result, so every caller of success()
     * gets the same instance.
     */
    private final static ResultDO<String> SUCCESS = new ResultDO<String>();
    
    /**
     * 不带数据的成功结果
     */
    public final static ResultDO<ObjectUtils.Null> me = success(null);
    
    /** 序列化时相关的serialVersionUID */
    private static final long serialVersionUID = -1L;
    
    private Data data;
    
    /**
     * Starts empty, so a new result reports success until a message is added.
     */
    private List<ErrorMessage> errorMessages = Lists.newArrayList();
    
    public ResultDO() {
        
    }
    
    public ResultDO(Data data) {
        this.data = data;
    }
    
    public static <Data> ResultDO<Data> success(Data data) {
        return new ResultDO<Data>(data);
    }
    
    public static ResultDO<String> newInstance() {
        return new ResultDO<String>(null);
    }
    
    public static <Data> ResultDO<Data> newInstance1() {
        return new ResultDO<Data>(null);
    }
    
    public boolean isSuccess() {
        // Derived only from the error list, so a successful result may still carry null data.
        return errorMessages.isEmpty();
    }
    
    public Data getData() {
        return data;
    }
    
    public void setData(Data data) {
        this.data = data;
    }
    
    public static <Data> ResultDO<Data> fail(ErrorMessage... errorMessages) {
        ResultDO<Data> resultDO = new ResultDO<Data>(null);
        for (ErrorMessage em: errorMessages) {
            resultDO.addErrorMessage(em);
        }
        return resultDO;
    }
    
    public static ResultDO<String> success() {
        return SUCCESS;
    }
    
    public ResultDO<Data> addErrorMessage(ErrorMessage errorMessage) {
        errorMessages.add(errorMessage);
        return this;
    }
    
    public List<ErrorMessage> getErrorMessages() {
        return errorMessages;
    }
    
    public String getErrorMessagesString() {
        StringBuilder sb = new StringBuilder();
        for (ErrorMessage e: errorMessages) {
            // Each message gets a trailing semicolon: two errors give "m1;m2;", and no errors give
            // an empty string.
            sb.append(e.getMessage()).append(";");
        }
        return sb.toString();
    }
}
