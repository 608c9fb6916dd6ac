/*
 * A serializable snapshot of a CtSph's limits and counters: from builds it, and changeCtSph pushes
 * edited values back. Fields are boxed, so a null can mean "leave unchanged" on the way back in.
 * The two paths are not symmetric: count, passCount, avg and qps are read out but never written
 * back.
 */
package com.taobao.common.flow.domain;

import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.ValveType;

import java.io.Serializable;

public class SphDO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String key;
	private Integer countValve;
	private Integer count;
	private Integer passCount;
	private Integer effectCount;
	private Integer avgElapsedValve;
	private Integer avg;
	private Integer qps;
	private ValveType valveType;
	private Boolean invalidate;

    /**
     * When the CtSph has no elapsed detail, avg and qps both become 0 instead of failing.
     * Otherwise element 0 of getQpsAndAvg goes to avg and element 1 goes to qps.
     */
    public static SphDO from(CtSph ctSph) {
    	int[] avgQps = null;
    	if (ctSph.getDetailElapsed() != null) {
    		avgQps = ctSph.getDetailElapsed().getQpsAndAvg();
    	} else {
    		avgQps = new int[]{0, 0};
    	}
    	SphDO sphDO = new SphDO();
    	sphDO.setKey(ctSph.getName());
    	// countValve and count are read from CtSph's atomic holders at this instant, so the
    	// snapshot can already be stale when it is returned.
    	sphDO.setCountValve(ctSph.getCountValve().get());
    	sphDO.setCount(ctSph.getCount().get());
    	sphDO.setPassCount(ctSph.getPassCount());
    	sphDO.setEffectCount(ctSph.getEffectCount());
    	sphDO.setAvgElapsedValve(ctSph.getAvgElpasedValve());
    	sphDO.setAvg(avgQps[0]);
    	sphDO.setQps(avgQps[1]);
    	sphDO.setValveType(ctSph.getValveType());
    	sphDO.setInvalidate(ctSph.isInvalidate());
        return sphDO;
    }

    /**
     * Applies only the non-null fields among countValve, valveType, avgElapsedValve, effectCount
     * and invalidate, so a SphDO with all five null leaves ctSph untouched. countValve goes
     * through setDefaultCountValve rather than a plain setter.
     */
    public static void changeCtSph(CtSph ctSph, SphDO sphDO) {
    	if (sphDO.getCountValve() != null) {
    		ctSph.setDefaultCountValve(sphDO.getCountValve());
    	}
    	if (sphDO.getValveType() != null) {
    		ctSph.setValveType(sphDO.getValveType());
    	}
    	if (sphDO.getAvgElapsedValve() != null) {
    		ctSph.setAvgElapsedValve(sphDO.getAvgElapsedValve());
    	}
    	if (sphDO.getEffectCount() != null) {
    		ctSph.setEffectCount(sphDO.getEffectCount());
    	}
    	if (sphDO.isInvalidate() != null) {
    		ctSph.setInvalidate(sphDO.isInvalidate());
    	}
    }

    //----------------------Getters---Setters----------------------
    public Integer getCountValve() {
		return countValve;
	}

	public void setCountValve(Integer countValve) {
		this.countValve = countValve;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getPassCount() {
		return passCount;
	}

	public void setPassCount(Integer passCount) {
		this.passCount = passCount;
	}

	public Integer getEffectCount() {
		return effectCount;
	}

	public void setEffectCount(Integer effectCount) {
		this.effectCount = effectCount;
	}

	public Integer getAvgElapsedValve() {
		return avgElapsedValve;
	}

	public void setAvgElapsedValve(Integer avgElapsedValve) {
		this.avgElapsedValve = avgElapsedValve;
	}

	public Integer getAvg() {
		return avg;
	}

	public void setAvg(Integer avg) {
		this.avg = avg;
	}

	public Integer getQps() {
		return qps;
	}

	public void setQps(Integer qps) {
		this.qps = qps;
	}

	public ValveType getValveType() {
		return valveType;
	}

	public void setValveType(ValveType valveType) {
		this.valveType = valveType;
	}

	public Boolean isInvalidate() {
		return invalidate;
	}

	public void setInvalidate(Boolean invalidate) {
		this.invalidate = invalidate;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
