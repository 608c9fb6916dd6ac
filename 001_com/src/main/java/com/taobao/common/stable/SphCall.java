/*
 * Runs callBack only when entry admits and otherwise returns null; release runs in every case.
 */
package com.taobao.common.stable;

public abstract class SphCall {
	
	public Object invoke(Sph sph){
		try {
			if (!sph.entry())
				return null;
			return callBack();
		} finally {
			sph.release();
		}
	}

    abstract Object callBack();

}
