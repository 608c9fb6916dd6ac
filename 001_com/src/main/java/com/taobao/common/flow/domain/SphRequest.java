/*
 * A key wrapper whose identity comes from the wrapped request alone; ip is carried along but
 * ignored by equals and hashCode.
 */
package com.taobao.common.flow.domain;

/**
 * 封装sentinel中的request对象，equals只比较request <br>
 */
public class SphRequest {
    private Object request;
    private String ip;
    
    /**
     * Delegates with an empty ip.
     */
    public SphRequest(Object request) {
    	this(request, "");
    }
    
    public SphRequest(Object request, String ip) {
        this.request = request;
        this.ip = ip;
    }

    /**
     * A null request equals only a null argument, so two wrappers that both hold null are not
     * equal. Otherwise equality needs another SphRequest whose request is equal.
     */
    @Override
    public boolean equals(Object object) {
        if (request == null) {
            if (object == null) {
                return true;
            } else {
                return false;
            }
        }

        if (object == null) {
            return false;
        } else {
            if (object instanceof SphRequest) {
                SphRequest sphRequest = (SphRequest) object;
                return request.equals(sphRequest.getRequest());
            } else {
                return false;
            }
        }
    }

    /**
     * Needs a non-null request; it hashes the same field that equals compares, which keeps the two
     * consistent.
     */
    @Override
    public int hashCode() {
        return request.hashCode();
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return request.toString();
    }

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
