/*
 * Builds an on/off switch on CtSph with SWITCH_TYPE, where true becomes count valve 1 and false
 * becomes 0. entry passes only when the valve is exactly 1, so an int such as 2 given to an int
 * constructor also blocks, and release always returns true without changing state.
 */
package com.taobao.common.stable;

/**
 *   for single boolean value
 */
public class StSph extends CtSph{
    
    public StSph(boolean status) {
        this(status ? 1 : 0);
    }
    
    public StSph(String sphName,boolean status) {
    	this(sphName, status ? 1 : 0);
    }
    
    public StSph(int cv) {
        super(cv, ValveType.SWITCH_TYPE);
    }
    
    public StSph(String sphName , int cv) {
    	super(sphName,cv,ValveType.SWITCH_TYPE);
    }
    
    @Override
    public boolean entry() {
    	if(super.getCountValve().get()==1)
    		return true;
    	else
    		return false;
    }

    @Override
    public boolean release() {
        return true;
    }
}
