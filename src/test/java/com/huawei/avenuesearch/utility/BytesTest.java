/*
 * Checks ByteArraySlice equality, hashing, sub-views, bounds, buffer view and swap, and
 * HammingDistance's bit counts and its listing of keys within a distance.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class BytesTest {
    @Test
    void byteArraySliceEqualsAndHash() {
        byte[] bytes = {0, 1, 2, 3, 1, 2};
        ByteArraySlice slice = new ByteArraySlice(bytes, 1, 3);
        // Equality compares contents, not arrays or offsets: {1,2} at [1,3) equals {1,2} at [4,6).
        assertEquals(new ByteArraySlice(bytes, 4, 6), slice);
        assertEquals(slice, new ByteArraySlice(new byte[] {1, 2}));
        assertTrue(slice.equals(new byte[] {1, 2}));
        assertNotEquals(new ByteArraySlice(bytes, 1, 4), slice);
        assertFalse(slice.equals(new byte[] {1, 3}));
        // The expected values fit h = 31*h + b starting from 0 with signed bytes: 31*1 + 2 = 33,
        // and 0xff, read as -1, gives -1.
        assertEquals(33, slice.hashCode());
        assertEquals(-1, new ByteArraySlice(new byte[] {(byte) 0xff}).hashCode());
    }

    @Test
    void byteArraySliceViews() {
        byte[] bytes = {0, 1, 2, 3, 4, 5};
        ByteArraySlice slice = new ByteArraySlice(bytes, 1, 5);
        // subSlice(4) of a 4-byte slice is allowed and empty, while 5 is past the end.
        assertEquals(0, slice.subSlice(4).length());
        assertArrayEquals(new byte[] {2, 3}, slice.subSlice(1, 3).toArray());
        assertThrows(IndexOutOfBoundsException.class, () -> slice.subSlice(5));
        assertThrows(IndexOutOfBoundsException.class, () -> slice.subSlice(2, 1));
        // The end bound 5 exceeds the slice length 4, even though the backing array has room for
        // it.
        assertThrows(IndexOutOfBoundsException.class, () -> slice.subSlice(0, 5));
        assertThrows(IndexOutOfBoundsException.class, () -> slice.get(4));

        // The buffer reads from the slice start, 1, and its limit is the slice end, 5, both in
        // array positions.
        ByteBuffer buffer = slice.asByteBuffer();
        assertEquals(1, buffer.get());
        assertEquals(5, buffer.limit());

        // Swapping [0,2) with [4,6) exchanges {0,1} and {4,5} within the shared array.
        new ByteArraySlice(bytes, 0, 2).swap(new ByteArraySlice(bytes, 4, 6));
        assertArrayEquals(new byte[] {4, 5, 2, 3, 0, 1}, bytes);
    }

    @Test
    void hammingDistance() {
        // 0x0f has four set bits and 0x80 has one, compared against zeros.
        assertEquals(4 + 1, HammingDistance.distance(new byte[] {0x0f, (byte) 0x80}, new byte[] {0, 0}));
        // 5 is 101 and 3 is 011, which differ in two bits.
        assertEquals(2, HammingDistance.get(5, 3));
        // two bytes within distance 1: the key itself and 8 single-bit changes in each byte
        assertEquals(17, HammingDistance.getAll(new byte[] {1, (byte) 200}, 1).size());
        // Distance 0 yields only the key itself.
        assertEquals(1, HammingDistance.getAll(new byte[] {1, 2}, 0).size());
    }
}
