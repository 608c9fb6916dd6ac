package com.taobao.common.stable;

/**
 * <p>
 * stablize manager
 * </p>
 * 
 */

public interface Sph {

     boolean entry();

     boolean release();
}
