/*
 * Views the range from sp (inclusive) to ep (exclusive) of a byte array without copying it. get,
 * subSlice and equals index from sp, while toArray copies the range out. swap exchanges two
 * slices' bytes in place, which the byte-array sort uses to move records.
 */
package com.huawei.avenuesearch.utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteArraySlice {
    byte[] bytes;
    int sp;
    int ep;

    public ByteArraySlice(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Stores the array by reference and checks no bounds, so a bad range shows up only on first
     * access.
     */
    public ByteArraySlice(byte[] bytes, int sp, int ep) {
        this.bytes = bytes;
        this.sp = sp;
        this.ep = ep;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for(int i = sp; i < ep; i++)
            hash = hash * 31 + bytes[i];
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteArraySlice) {
            ByteArraySlice bas = (ByteArraySlice) obj;
            if (length() != bas.length())
                return false;
            for(int i = 0; i < length(); i++)
                if (bytes[sp + i] != bas.bytes[bas.sp + i])
                    return false;
            return true;
        } else if (obj instanceof byte[]) {
            byte[] bs = (byte[]) obj;
            if (length() != bs.length)
                return false;
            for(int i = 0; i < length(); i++)
                if (bytes[sp + i] != bs[i])
                    return false;
            return true;
        }
        return false;
    }

    public byte get(int pos) {
        if (pos >= 0 && pos < length())
            return bytes[sp + pos];
        else
            throw new IndexOutOfBoundsException();
    }

    public byte[] toArray() {
        return Arrays.copyOfRange(bytes, sp, ep);
    }

    /**
     * pos equal to length() is allowed and gives an empty slice.
     */
    public ByteArraySlice subSlice(int pos) {
        if (pos >= 0 && pos <= length())
            return new ByteArraySlice(bytes, sp + pos, ep);
        else
            throw new IndexOutOfBoundsException();
    }

    public ByteArraySlice subSlice(int start, int end) {
        if (start >= 0 && end <= length() && start <= end)
            return new ByteArraySlice(bytes, sp + start, sp + end);
        else
            throw new IndexOutOfBoundsException();
    }

    public int length() { return ep - sp; }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public int getEp() {
        return ep;
    }

    public void setEp(int ep) {
        this.ep = ep;
    }

    /**
     * Exchanges this slice's length() bytes with the first length() bytes of slice, which must be
     * at least that long.
     */
    public void swap(ByteArraySlice slice) {
        byte[] b = slice.getBytes();
        for(int i = 0; i < length(); i++) {
            byte t = b[slice.sp + i];
            b[slice.sp + i] = bytes[sp + i];
            bytes[sp + i] = t;
        }
    }

    /**
     * The buffer shares the array, with position sp and limit ep, so writes through it change the
     * underlying bytes.
     */
    public ByteBuffer asByteBuffer() {
        return ByteBuffer.wrap(bytes, sp, ep - sp);
    }
}
