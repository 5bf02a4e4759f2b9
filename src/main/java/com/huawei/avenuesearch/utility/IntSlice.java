package com.huawei.avenuesearch.utility;

import java.util.Arrays;

/**
 * A view of ints [sp, ep) that shares the array; writes through swap change the original.
 */
public class IntSlice {
    int[] ints;
    int sp;
    int ep;

    public IntSlice(int[] ints) {
        this(ints, 0, ints.length);
    }

    public IntSlice(int[] ints, int sp, int ep) {
        this.ints = ints;
        this.sp = sp;
        this.ep = ep;
    }

    public int get(int pos) {
        if (pos >= 0 && pos < length())
            return ints[sp + pos];
        else
            throw new IndexOutOfBoundsException();
    }

    public int[] toArray() {
        return Arrays.copyOfRange(ints, sp, ep);
    }

    public int length() { return ep - sp; }

    /**
     * Exchanges contents in place. The other slice must hold at least length() ints.
     */
    public void swap(IntSlice slice) {
        for(int i = 0; i < length(); i++) {
            int t = slice.ints[slice.sp + i];
            slice.ints[slice.sp + i] = ints[sp + i];
            ints[sp + i] = t;
        }
    }
}
