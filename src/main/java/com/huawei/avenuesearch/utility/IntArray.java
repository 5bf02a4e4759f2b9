package com.huawei.avenuesearch.utility;

/**
 * Ints held in one array, for packed fixed-width records sorted by ArraySorter.
 */
public class IntArray {
    int[] data;

    public IntArray(int[] data) {
        this.data = data;
    }

    public int[] getData() {
        return data;
    }

    public int size() {
        return data.length;
    }

    public void set(int index, int value) {
        data[index] = value;
    }
}
