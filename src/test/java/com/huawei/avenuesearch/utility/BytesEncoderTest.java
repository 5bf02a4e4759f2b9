/*
 * Round-trips values through BytesEncoder and its static varint helpers. Bean has a superclass
 * field, a static field, primitives, a boxed Byte, collections holding nulls, arrays, an enum and
 * a nested Bean, so it checks that each of these field kinds survives encode then decode. The
 * other tests cover a Map.Entry, a Gson fallback for an abstract type, an encoded null string, the
 * compressing encoder, and the byte lengths of the varint, zigzag and varlong forms.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import com.google.gson.reflect.TypeToken;

class BytesEncoderTest {
    public enum Color { RED, GREEN }

    /**
     * Holds id in a superclass, so the round trip shows whether inherited fields are encoded.
     */
    public static class Base {
        long id;
    }

    public static class Bean extends Base {
        /**
         * Static and never asserted; encode and decode only have to succeed with it present.
         */
        static int ignored = 5;
        int count;
        boolean flag;
        double ratio;
        char letter;
        /**
         * Left null on the original, yet the decoded copy is expected to hold (byte) 0, so a null
         * Byte does not come back as null.
         */
        Byte b;
        String text;
        List<String> list;
        Set<String> set;
        Map<String, Integer> map;
        int[] ints;
        String[] strings;
        byte[] bytes;
        Color color;
        Bean child;
    }

    @Test
    void beanRoundTrip() {
        Bean bean = new Bean();
        // 1L << 40 does not fit in an int, so the long field must be written at full width.
        bean.id = 1L << 40;
        bean.count = -7;
        bean.flag = true;
        bean.ratio = 0.5;
        // A char and a string beyond ASCII check that text is not cut down to one byte per char.
        bean.letter = 'é';
        bean.text = "héllo";
        // The collections and arrays hold null elements and the map has a null key, and all of
        // these nulls must come back.
        bean.list = Arrays.asList("a", null, "c");
        bean.set = new HashSet<>(Arrays.asList("x", null));
        bean.map = new HashMap<>();
        bean.map.put("k", 3);
        bean.map.put(null, 4);
        bean.ints = new int[] {1, -2};
        bean.strings = new String[] {"s", null};
        bean.bytes = new byte[] {9, -9};
        bean.color = Color.GREEN;
        bean.child = new Bean();
        bean.child.text = "child";

        BytesEncoder<Bean> encoder = BytesEncoder.getEncoder(new TypeToken<Bean>() {});
        Bean copy = encoder.decode(encoder.encode(bean));

        assertEquals(bean.id, copy.id);
        assertEquals(-7, copy.count);
        assertTrue(copy.flag);
        assertEquals(0.5, copy.ratio);
        assertEquals('é', copy.letter);
        assertEquals((byte) 0, copy.b);
        assertEquals("héllo", copy.text);
        assertEquals(bean.list, copy.list);
        assertEquals(bean.set, copy.set);
        assertEquals(bean.map, copy.map);
        assertArrayEquals(bean.ints, copy.ints);
        assertArrayEquals(bean.strings, copy.strings);
        assertArrayEquals(bean.bytes, copy.bytes);
        assertEquals(Color.GREEN, copy.color);
        assertEquals("child", copy.child.text);
        // The child was built with defaults only, so its reference fields must come back null
        // rather than empty.
        assertNull(copy.child.child);
        assertNull(copy.child.list);
        assertNull(copy.child.color);
    }

    @Test
    void entryAndGsonFallback() {
        BytesEncoder<Map.Entry<String, Integer>> entryEncoder = BytesEncoder.getEncoder(new TypeToken<Map.Entry<String, Integer>>() {});
        // commons-lang3 Pair implements Map.Entry, so it can be encoded; the decoded value only
        // has to be some Map.Entry with the same key and value.
        Map.Entry<String, Integer> entry = entryEncoder.decode(entryEncoder.encode(Pair.of("k", 4)));
        assertEquals("k", entry.getKey());
        assertEquals(4, entry.getValue());

        // Number is abstract, so it goes through Gson as JSON text
        BytesEncoder<Number> numberEncoder = BytesEncoder.getEncoder(new TypeToken<Number>() {});
        // The result is compared through intValue, since the value parsed from JSON need not come
        // back as an Integer.
        assertEquals(42, numberEncoder.decode(numberEncoder.encode(42)).intValue());

        BytesEncoder<String> stringEncoder = BytesEncoder.getEncoder(String.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // encodeString writes a null marker, and String's encoder decodes it back to null.
        BytesEncoder.encodeString(out, null);
        assertNull(stringEncoder.decode(out.toByteArray()));
    }

    @Test
    void compressRoundTrip() {
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 'a');
        // 10000 equal bytes must shrink below 1000, which shows the data really is compressed.
        byte[] encoded = BytesEncoder.compressEncoder.encode(data);
        assertTrue(encoded.length < 1000);
        assertArrayEquals(data, BytesEncoder.compressEncoder.decode(encoded));
    }

    @Test
    void varIntAndZigzag() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BytesEncoder.encodeVarInt(out, -1);
        // Integer.MAX_VALUE has 31 significant bits, so it needs five 7-bit groups.
        BytesEncoder.encodeVarInt(out, Integer.MAX_VALUE);
        BytesEncoder.encodeZigzag(out, -1);
        // Zigzag maps MIN_VALUE to 0xFFFFFFFF, the largest unsigned value, so it also takes five
        // bytes.
        BytesEncoder.encodeZigzag(out, Integer.MIN_VALUE);
        // Long.MIN_VALUE read as 64 unsigned bits needs ten 7-bit groups.
        BytesEncoder.encodeVarLong(out, Long.MIN_VALUE);
        // -1 as a varint takes five bytes, as a zigzag one
        assertEquals(5 + 5 + 1 + 5 + 10, out.size());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(-1, BytesEncoder.decodeVarInt(in));
        assertEquals(Integer.MAX_VALUE, BytesEncoder.decodeVarInt(in));
        assertEquals(-1, BytesEncoder.decodeZigzag(in));
        assertEquals(Integer.MIN_VALUE, BytesEncoder.decodeZigzag(in));
        assertEquals(Long.MIN_VALUE, BytesEncoder.decodeVarLong(in));
        // read() returns -1 only at end of stream, so every written byte was consumed.
        assertEquals(-1, in.read());

        // 0x80 sets the continuation bit with nothing after it, so decoding runs out of input.
        assertThrows(EOFException.class, () -> BytesEncoder.decodeVarInt(new ByteArrayInputStream(new byte[] {(byte) 0x80})));
    }
}
