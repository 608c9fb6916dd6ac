/*
 * A mutable holder that bundles a SphRequest, a SphResource and the SphTypeEnum check they are
 * evaluated under. Nothing is validated, so any of the three may be null, and each setter replaces
 * one field in place.
 */
package com.taobao.common.flow.domain;

public class SphParameter {
    private SphRequest request;
    private SphResource resource;
    private SphTypeEnum sphEnum;

    public SphParameter(SphRequest request, SphResource resource, SphTypeEnum sphEnum) {
        this.request = request;
        this.resource = resource;
        this.sphEnum = sphEnum;
    }

    public SphTypeEnum getSphEnum() {
        return sphEnum;
    }

    public void setSphEnum(SphTypeEnum sphEnum) {
        this.sphEnum = sphEnum;
    }

    public SphResource getResource() {
        return resource;
    }

    public void setResource(SphResource resource) {
        this.resource = resource;
    }

    public SphRequest getRequest() {
        return request;
    }

    public void setRequest(SphRequest request) {
        this.request = request;
    }
}
