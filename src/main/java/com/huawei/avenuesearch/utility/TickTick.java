/*
 * Runs a once-per-second tick loop on a daemon pool thread, started when the class loads, and runs
 * each registered consumer with the tick's wall-clock time on its own pool task. A consumer whose
 * previous call is still running is skipped for that tick, so calls to one consumer never overlap.
 */
package com.huawei.avenuesearch.utility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class TickTick implements Runnable {

	/**
	 * Copy-on-write, so add and remove can run while the loop iterates over a snapshot.
	 */
	private static List<Consumer<Long>> functions = new CopyOnWriteArrayList<Consumer<Long>>();

	private static ExecutorService executorService = Executors.newCachedThreadPool(r -> {
		Thread thread = Executors.defaultThreadFactory().newThread(r);
		thread.setName("TickTick-" + thread.getId());
		thread.setDaemon(true);
		return thread;
	});

	// functions whose previous call has not finished yet; they are skipped on this tick
	private static final Set<Consumer<Long>> callingFunctions = new HashSet<Consumer<Long>>();

	private static boolean running = true;

	static {
		executorService.execute(new TickTick());
	}

	private TickTick() {
	}

	public static synchronized void add(Consumer<Long> f) {
		functions.add(f);
	}

	public static void remove(Consumer<Long> f) {
		functions.remove(f);
	}

	@Override
	public void run() {
		while (running) {
			long time = System.currentTimeMillis();
			// Every consumer in one tick gets the same time value; a consumer added twice has its
			// second entry skipped while the first call is pending.
			for (Consumer<Long> f: functions) {
				synchronized (callingFunctions) {
					if (callingFunctions.contains(f))
						continue;
					callingFunctions.add(f);
				}
				executorService.execute(() -> {
					try {
						f.accept(time);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						synchronized (callingFunctions) {
							callingFunctions.remove(f);
						}
					}
				});
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws InterruptedException {
		TickTick.add(t->{
			System.out.println(t);
		});
		// Pool threads are daemons, so main must sleep to let about five ticks print before the
		// JVM exits.
		Thread.sleep(5000);
	}

}
