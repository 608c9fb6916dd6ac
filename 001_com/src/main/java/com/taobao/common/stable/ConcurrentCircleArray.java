/*
 * Keeps the latest int samples in a fixed ring, stamping every 50th slot with the wall-clock time,
 * and derives average elapsed, call rate and blocked count from a copy. Every method is
 * synchronized, so a reader sees the ring and its copy unchanged while it computes.
 */
package com.taobao.common.stable;

public class ConcurrentCircleArray {
	private int[] array;
	private int pos;
	private int size;
	// 复制一份
	private int[] dest;
	private long[] time;
	private long[] desttime;

	public ConcurrentCircleArray(int size) {
		if (size < 100)
			throw new RuntimeException("size lessthan 100");
		this.size = size;
		array = new int[size];
		dest = new int[size];
		time = new long[size];
		desttime = new long[size];
	}

	public synchronized void add(int value) {
		pos = pos % size;
		array[pos] = value;
		if (pos % 50 == 0)
			time[pos] = System.currentTimeMillis();
		pos++;
	}

	private void copyArray() {
		System.arraycopy(array, 0, dest, 0, size);
		System.arraycopy(time, 0, desttime, 0, size);
	}

	/**
	 * 平均时间 调用次数 阻塞次数
	 */
	public synchronized int[] getQpsAndAvg() {
		copyArray();
		long start = desttime[0];
		// Slots 0 and 100 are both stamp slots, 100 adds apart, so their time gap gives the rate.
		// A negative gap means slot 0 was written after slot 100, so the ring wrapped and the gap
		// spans size-100 adds. E.g. 100 adds in 500 ms give 100*1000/500 = 200.
		long end = desttime[100];
		int num = 100;
		long time = (end - start);
		if (time < 0) {
			num = size - 100;
			time = -time;
		}

		int qps = 0;
		if (time > 0) {
			qps = (int) (num * 1000 / time);
		}

		int totalElapsed = 0;
		int length = 0;
		int block = 0;
		for (int elapsed : dest) {
			if (elapsed < 0)
				block++;
			else {
				if (elapsed > SphCons.TIME_DROP_VALVE) {
					elapsed = SphCons.TIME_DROP_VALVE;
				}
				length++;
				totalElapsed = totalElapsed + elapsed;
			}
		}
		// 全部被阻塞时没有有效耗时
		int aveElapsed = length == 0 ? 0 : totalElapsed / length;
		return new int[] { aveElapsed, qps, block };
	}

	/**
	 * 获得平均耗时
	 */
	public synchronized int getArrayAvg() {
		copyArray();
		int totalElapsed = 0;
		// Unlike getQpsAndAvg, this sums negative and never-written (zero) slots too and always
		// divides by the full size.
		for (int elapsed : dest) {
			if (elapsed > SphCons.TIME_DROP_VALVE) {
				elapsed = SphCons.TIME_DROP_VALVE;
			}
			totalElapsed = totalElapsed + elapsed;
		}
		int aveElapsed = totalElapsed / dest.length;
		return aveElapsed;
	}
}
