/*
 * Pairs one Sph with a string-keyed map of further Sph entries, the holder SphD stores per key.
 */
package com.taobao.common.stable;

import java.util.HashMap;
import java.util.Map;

public class SphO {
    private Sph sph;
    
    public SphO(Sph sph) {
        super();
        this.sph = sph;
    }
    
    private Map<String, Sph> methodSphMap = new HashMap<String, Sph>();
    
    
    public Sph getSph() {
        return sph;
    }
    /**
     * @return the methodSphMap
     */
    public Map<String, Sph> getMethodSphMap() {
        // Returns the field itself, so changes made through it alter this holder's plain,
        // unsynchronized HashMap.
        return methodSphMap;
    }

    public void putMethodSph(String key, Sph sph) {
        this.methodSphMap.put(key, sph);
    }   
}
