/*
 * Measures elapsed milliseconds between successive calls, for one unnamed timer or for each name
 * in a concurrent map.
 */
package com.huawei.avenuesearch.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeMeter {

	private Map<String, Long> lastTimeMap = new ConcurrentHashMap<>();

	/**
	 * The lastTime = 0L initializer runs before this body despite its later position, so this
	 * first time() call only primes the unnamed timer.
	 */
	public TimeMeter(String... names) {
		time();
		for (String name : names)
			time(name);
	}

	private long lastTime = 0L;

	public long getLastTime() {
		return lastTime;
	}

	public synchronized long time() {
		long tt = System.currentTimeMillis();
		long lt = lastTime;
		lastTime = tt;
		return tt - lt;
	}

	public long getLastTime(String name) {
		Long tt = lastTimeMap.get(name);
		if (tt == null)
			return 0L;
		return tt.longValue();
	}

	public long time(String s) {
		long[] timeDiff = { 0L };
		// compute updates the key atomically, and the one-element array carries the difference out
		// of the lambda. A new name returns the raw current time; calls at 1000 and 1250 ms return
		// 250 for the second.
		lastTimeMap.compute(s, (kk, vv) -> {
			long ll = System.currentTimeMillis();
			if (vv == null)
				timeDiff[0] = ll;
			else
				timeDiff[0] = ll - vv;
			return ll;
		});
		return timeDiff[0];
	}

	public void remove(String name) {
		lastTimeMap.remove(name);
	}

	public void println(String s) {
		System.out.println(s + " tm=" + time());
	}

}
