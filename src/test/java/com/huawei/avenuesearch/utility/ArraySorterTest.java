/*
 * Tests ArraySorter on records of two ints, once as big-endian bytes and once as an IntArray, at
 * sizes 100 and 5000, which the test names call sequential and parallel. records builds seeded
 * random data. assertSortedAndWhole checks three things: keys never decrease, each payload still
 * sits beside its own key, and the sorted payloads are unchanged. Together these show that no
 * record was lost, duplicated or split.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Records of two ints: a key from 0 to 9, so that many keys are equal, and a payload that names
 * the key and the record's first place.
 */
class ArraySorterTest {
    static int[] records(int n) {
        // Seeding with n makes the data for each size the same on every run.
        Random random = new Random(n);
        int[] ints = new int[2 * n];
        for (int i = 0; i < n; i++) {
            ints[2 * i] = random.nextInt(10);
            // Key 3 at index 42 gives payload 3000042, so payload / 1000000 recovers the key;
            // indices stay far below 1000000 for the sizes used.
            ints[2 * i + 1] = ints[2 * i] * 1000000 + i;
        }
        return ints;
    }

    static void assertSortedAndWhole(int[] before, int[] after) {
        for (int i = 0; i < after.length / 2; i++) {
            assertEquals(after[2 * i], after[2 * i + 1] / 1000000);
            if (i > 0)
                assertTrue(after[2 * i - 2] <= after[2 * i]);
        }
        int[] payloadsBefore = new int[before.length / 2];
        int[] payloadsAfter = new int[after.length / 2];
        for (int i = 0; i < payloadsBefore.length; i++) {
            payloadsBefore[i] = before[2 * i + 1];
            payloadsAfter[i] = after[2 * i + 1];
        }
        Arrays.sort(payloadsBefore);
        Arrays.sort(payloadsAfter);
        assertArrayEquals(payloadsBefore, payloadsAfter);
    }

    static void sortBytes(int n) {
        int[] before = records(n);
        ByteBuffer buffer = ByteBuffer.allocate(4 * before.length + 3);
        // asIntBuffer writes big-endian ints from position 0, which matches the getInt the
        // comparator uses.
        buffer.asIntBuffer().put(before);
        buffer.put(buffer.capacity() - 1, (byte) 7);
        byte[] buf = buffer.array();

        // A record width of 8 bytes is two ints, and the comparator reads only the leading key int
        // of each slice.
        ArraySorter.sortByteArray(buf, 8, (a, b) -> Integer.compare(a.asByteBuffer().getInt(), b.asByteBuffer().getInt()));

        int[] after = new int[before.length];
        ByteBuffer.wrap(buf).asIntBuffer().get(after);
        assertSortedAndWhole(before, after);
        // trailing bytes that fill no whole record stay as they were
        assertEquals(7, buf[buf.length - 1]);
    }

    static void sortInts(int n) {
        int[] before = records(n);
        int[] after = before.clone();
        // A width of 2 ints per record; the comparison uses the key at offset 0 of each slice.
        ArraySorter.sortIntSliceArray(new IntArray(after), 2, (a, b) -> Integer.compare(a.get(0), b.get(0)));
        assertSortedAndWhole(before, after);
    }

    @Test
    void sortByteArraySequentialAndParallel() {
        sortBytes(100);
        sortBytes(5000);
    }

    @Test
    void sortIntSliceArraySequentialAndParallel() {
        sortInts(100);
        sortInts(5000);
    }

    @Test
    void selfTestRuns() throws Exception {
        ArraySorter.main(new String[0]);
    }
}
