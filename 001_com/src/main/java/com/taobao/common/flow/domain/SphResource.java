/*
 * An immutable wrapper whose equals and hashCode depend only on the wrapped resource, so it can
 * serve as a map key.
 */
package com.taobao.common.flow.domain;

/**
 * 封装sentinel中的resource对象，equals只比较resource <br>
 */
public class SphResource {

    private final Object resource;

    public SphResource(Object resource) {
        this.resource = resource;
    }

    /**
     * A null resource equals only a null argument, so two wrappers around null do not match each
     * other. Otherwise the other object must be a SphResource with an equal resource.
     */
    @Override
    public boolean equals(Object object) {
        if (resource == null) {
            if (object == null) {
                return true;
            } else {
                return false;
            }
        }

        if (object == null) {
            return false;
        } else {
            if (object instanceof SphResource) {
                SphResource sphResource = (SphResource) object;
                return resource.equals(sphResource.getResource());
            } else {
                return false;
            }
        }
    }

    /**
     * hashCode and toString both dereference resource, so both need it non-null.
     */
    @Override
    public int hashCode() {
        return resource.hashCode();
    }

    public Object getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return resource.toString();
    }
}
