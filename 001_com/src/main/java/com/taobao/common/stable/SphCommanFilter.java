/*
 * Abstract servlet filter base whose init creates and registers the main request guard with the
 * count-plus-average valve type. It then loads SphDRuntime with a null path and starts a fresh
 * SphMonitor on its own thread after stopping any previous one. Destroy stops that monitor, and
 * subclasses reach the guard through getSph.
 */
package com.taobao.common.stable;

import com.taobao.common.smonitor.SphDRuntime;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * <p>
 * 请勿直接使用,建议扩展此类使用
 * </p>
 * 
 */

public abstract class SphCommanFilter implements Filter {

     private SphMonitor monitor 				= null;
     
     private Sph  		sph 					= null;

    public void destroy() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    public void init(FilterConfig fConfig) throws ServletException {
    	sph = new CtSph(SphCons.MAIN_REQUEST_SPH, SphCons.SEMAPHORE_LEVEL_1,
                SphCons.MAIN_REQUSET_VALVE, SphCons.SEMAPHORE_LEVEL_4,
                ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
        SphDRuntime.putSph(SphCons.MAIN_REQUEST_SPH, sph);
        SphDRuntime.init(null);
        if (monitor != null) {
            monitor.stop();
        }
        monitor = new SphMonitor();
        new Thread(monitor).start();
        
    }
    
    public Sph getSph(){
    	return sph;
    }
    
}
