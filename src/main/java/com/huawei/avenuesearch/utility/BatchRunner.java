/*
 * Applies a function to items taken from a shared source on a fixed pool of parallel threads. Each
 * worker takes one item at a time while holding the source's monitor and processes it outside the
 * lock, so the function itself runs concurrently. A null item ends the worker that drew it.
 * process returns at once, while foreach and map wait until every worker has stopped.
 */
package com.huawei.avenuesearch.utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BatchRunner {
    /**
     * Thread count for each call. setParallel returns this for chaining, and a value under 1 makes
     * newFixedThreadPool throw IllegalArgumentException.
     */
    int parallel = Runtime.getRuntime().availableProcessors();

    public int getParallel() { return parallel; }
    public BatchRunner setParallel(int parallel) { this.parallel = parallel; return this; }

    /**
     * Each worker keeps calling the supplier until it gets null. The supplier must therefore keep
     * returning null once it is empty, because every one of the parallel workers needs its own
     * null to stop.
     */
    public <T> void process(Supplier<T> supplier, Consumer<T> f) {
        ExecutorService executorService = Executors.newFixedThreadPool(parallel);
        for (int i = 0; i < parallel; i++) {
            executorService.execute(() -> {
                while (true) {
                    T t = null;
                    synchronized (supplier) {
                        t = supplier.get();
                    }
                    if (t == null)
                        break;
                    f.accept(t);
                }
            });
        }
        // shutdown only refuses new tasks; the workers keep running after this method returns.
        executorService.shutdown();
    }

    public <T> void foreach(Iterator<T> iterator, Consumer<T> f) {
        ExecutorService executorService = Executors.newFixedThreadPool(parallel);
        for (int i = 0; i < parallel; i++) {
            executorService.execute(() -> {
                while (true) {
                    T t = null;
                    synchronized (iterator) {
                        if (iterator.hasNext())
                            t = iterator.next();
                    }
                    if (t == null)
                        break;
                    f.accept(t);
                }
            });
        }
        executorService.shutdown();
        // Interrupts are ignored and the wait resumes, so this returns only once every worker has
        // ended.
        while (true) {
            try {
                if (executorService.awaitTermination(100, TimeUnit.MILLISECONDS))
                    break;
            } catch (InterruptedException e) {
            }
        }
    }

    public <T, K> List<K> map(Iterator<T> iterator, Function<T, K> f) {
        ExecutorService executorService = Executors.newFixedThreadPool(parallel);
        int[] n = new int[] {0};
        ArrayList<K> rl = new ArrayList<>();
        for (int i = 0; i < parallel; i++) {
            executorService.execute(() -> {
                while (true) {
                    T t = null;
                    int pos = 0;
                    synchronized (iterator) {
                        if (iterator.hasNext()) {
                            t = iterator.next();
                            // pos follows iteration order, and the list is padded with nulls up to
                            // it, so results land in input order. Example: the third item gets pos
                            // 2, and the list grows to size 3.
                            pos = n[0]++;
                            while (rl.size() <= pos) {
                                rl.add(null);
                            }
                        }
                    }
                    if (t == null)
                        break;
                    K result = f.apply(t);
                    // the list may be growing in another thread
                    synchronized (iterator) {
                        rl.set(pos, result);
                    }
                }
            });
        }
        executorService.shutdown();
        while (true) {
            try {
                if (executorService.awaitTermination(100, TimeUnit.MILLISECONDS))
                    break;
            } catch (InterruptedException e) {
            }
        }
        return rl;
    }

    public static void main(String[] args) {
        int n = 1000000;
        List<Integer> data = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            data.add(i);

        List<Double> dl = new BatchRunner().map(data.iterator(), t -> Math.sqrt(t));

        System.out.println(dl.stream().reduce((a, b) -> a + b).get());
    }
}
