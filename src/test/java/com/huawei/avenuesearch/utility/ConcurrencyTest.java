/*
 * Exercises BatchRunner, TickTick and TimeMeter with real threads and sleeps. The BatchRunner
 * tests check that map keeps input order, that foreach consumes every element, and that process
 * stops once its supplier yields null. The TickTick test checks for calls about a second apart
 * that stop after remove, and the TimeMeter test checks the elapsed milliseconds.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ConcurrencyTest {
    static final List<Integer> NUMBERS = IntStream.range(0, 1000).boxed().collect(Collectors.toList());

    /**
     * Polls every 50 ms for at most about five seconds and returns silently either way, so the
     * caller's assertions decide pass or fail.
     */
    static void waitFor(AtomicInteger counter, int value) throws InterruptedException {
        for (int i = 0; i < 100 && counter.get() < value; i++)
            Thread.sleep(50);
    }

    @Test
    void mapKeepsIterationOrder() {
        List<Integer> squares = new BatchRunner().setParallel(4).map(NUMBERS.iterator(), i -> i * i);
        assertEquals(NUMBERS.stream().map(i -> i * i).collect(Collectors.toList()), squares);
    }

    @Test
    void foreachConsumesEveryElement() {
        AtomicInteger sum = new AtomicInteger();
        new BatchRunner().setParallel(4).foreach(NUMBERS.iterator(), sum::addAndGet);
        // The sum of 0..999 is 999*1000/2 = 499500.
        assertEquals(999 * 1000 / 2, sum.get());
    }

    @Test
    void processStopsWhenSupplierGivesNull() throws Exception {
        Iterator<Integer> iterator = NUMBERS.iterator();
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger sum = new AtomicInteger();
        new BatchRunner().setParallel(3).process(() -> {
            calls.incrementAndGet();
            return iterator.hasNext() ? iterator.next() : null;
        }, sum::addAndGet);
        // each of the 3 workers draws one null and stops
        waitFor(calls, 1003);
        // A further pause lets any extra supplier call show up before the count is required to be
        // exactly 1003.
        Thread.sleep(100);
        assertEquals(1003, calls.get());
        assertEquals(999 * 1000 / 2, sum.get());
    }

    @Test
    void tickTickCallsUntilRemoved() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        List<Long> times = new ArrayList<>();
        Consumer<Long> consumer = time -> {
            times.add(time);
            calls.incrementAndGet();
        };
        TickTick.add(consumer);
        waitFor(calls, 2);
        TickTick.remove(consumer);
        Thread.sleep(100);
        int seen = calls.get();
        assertTrue(seen >= 2);
        // The first two time values passed in must differ by at least 900.
        assertTrue(times.get(1) - times.get(0) >= 900);
        // Two more seconds without a call show that remove stops the ticks.
        Thread.sleep(2000);
        assertEquals(seen, calls.get());
    }

    @Test
    void timeMeterMeasuresElapsedTime() throws Exception {
        TimeMeter meter = new TimeMeter("a");
        Thread.sleep(50);
        long elapsed = meter.time("a");
        // time("a") must cover the 50 ms slept and stay under 5000.
        assertTrue(elapsed >= 50 && elapsed < 5000, String.valueOf(elapsed));
        // The no-argument time must also be at least 50.
        assertTrue(meter.time() >= 50);
    }
}
