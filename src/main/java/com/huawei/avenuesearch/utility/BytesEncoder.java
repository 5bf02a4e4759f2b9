/*
 * Turns Java values into a compact byte stream and back, choosing a per-type encoder from a shared
 * cache keyed by Gson TypeToken. getEncoder first checks the cache and otherwise calls
 * getDefaultEncoder, which picks an enum, array, collection, map, entry, primitive or reflective
 * field-by-field encoder by type. Each encoder built here registers itself when it is constructed,
 * so later lookups reuse it. Composite encoders resolve their element, key, value or field
 * encoders once, when built, and call them in a fixed order, so the stream carries no type or
 * field names. The static helpers write the varints, zigzag ints, big-endian numbers and
 * length-prefixed strings and byte arrays that every encoder shares.
 */
package com.huawei.avenuesearch.utility;

import com.github.luben.zstd.Zstd;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class BytesEncoder<T> {
    /**
     * Cache from full generic type to encoder, filled mostly by the encoders' own instance
     * initializers; registerDefaultEncoder keeps the first entry for a key, while setEncoder
     * overwrites it.
     */
    private static final Map<TypeToken<?>, BytesEncoder<?>> encodersMap = new ConcurrentHashMap<>();

    /**
     * Gson TypeToken's Type-taking constructor, opened by reflection so a token can be built for a
     * Type known only at run time; getTypeToken depends on it being non-null.
     */
    private static final Constructor typeTokenConstructor;

    static {
        Constructor con = null;
        try {
            Class typeTokenClass = Class.forName("com.google.gson.reflect.TypeToken");
            con = typeTokenClass.getDeclaredConstructor(Type.class);
            con.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        typeTokenConstructor = con;
    }

    /**
     * Keeps an existing registration, so an encoder placed earlier, for example by setEncoder, is
     * not replaced when a default encoder for the same type is built later.
     */
    public static void registerDefaultEncoder(TypeToken<?> typeToken, BytesEncoder<?> encoder) {
        if (!encodersMap.containsKey(typeToken)) {
            encodersMap.put(typeToken, encoder);
        }
    }

    public static TypeToken<?> getTypeToken(Type type) {
        try {
            return (TypeToken<?>) typeTokenConstructor.newInstance(type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the superclass chain and then every implemented interface, recursively, so indirect
     * interfaces count too; for example ArrayList reaches Collection through List. A null class,
     * which is what getSuperclass returns past Object or for an interface, ends a branch with
     * false.
     */
    public static boolean isInheritedFrom(Class<?> curClass, Class<?> superClass) {
        if (curClass == null) {
            return false;
        }
        if (curClass == superClass) {
            return true;
        }
        if (isInheritedFrom(curClass.getSuperclass(), superClass)) {
            return true;
        }
        for (Class<?> iface : curClass.getInterfaces()) {
            if (isInheritedFrom(iface, superClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fallback for types that cannot be rebuilt field by field: the value is turned into JSON and
     * written as one length-prefixed UTF-8 string. Decoding passes the token's full Type, so
     * generic arguments take part in parsing.
     */
    public static <E> BytesEncoder<E> getGsonEncoder(TypeToken<E> typeToken) {
        return new BytesEncoder<E>() {
            {
                registerDefaultEncoder(typeToken, this);
            }

            @Override
            public void encode(OutputStream out, Object t) {
                encodeString(out, GsonAdapter.getGson().toJson(t));
            }

            @Override
            public E decode(InputStream in) throws IOException {
                return GsonAdapter.getGson().fromJson(decodeString(in), typeToken.getType());
            }
        };
    }

    /**
     * Builds an encoder for a type that is not yet cached. The checks run in order, enum first and
     * the reflective encoder last, so any type that matches none of the earlier cases is encoded
     * field by field or, when abstract, as JSON.
     */
    private static <E> BytesEncoder<E> getDefaultEncoder(TypeToken<E> typeToken) {
        Type type = typeToken.getType();
        if (isInheritedFrom(typeToken.getRawType(), Enum.class)) {
            return getEnumEncoder(typeToken);
        }
        // Only a GenericArrayType, such as an array of a parameterized type, reaches this branch;
        // a plain class array is a Class and falls through to the later checks.
        if (type instanceof GenericArrayType) {
            Type elementType = ((GenericArrayType) typeToken.getType()).getGenericComponentType();
            return (BytesEncoder<E>) getArrayEncoder(getTypeToken(elementType));
        }
        // Collection, Map and Entry get their special encoders only when the type carries type
        // arguments, because the element, key and value encoders are read from those arguments; a
        // raw List is an interface and ends up with the JSON encoder below.
        if (type instanceof ParameterizedType) {
            if (isInheritedFrom(typeToken.getRawType(), Collection.class)) {
                return getCollectionEncoder(typeToken);
            }
            if (isInheritedFrom(typeToken.getRawType(), Map.class)) {
                return getMapEncoder(typeToken);
            }
            if (isInheritedFrom(typeToken.getRawType(), Map.Entry.class)) {
                return getEntryEncoder(typeToken);
            }
        }
        // These primitives are registered under their primitive tokens by the static encoder
        // fields, so getEncoder normally finds them in the cache before it reaches this point.
        if (type == int.class) {
            return (BytesEncoder<E>) integerEncoder;
        }
        if (type == boolean.class) {
            return (BytesEncoder<E>) booleanEncoder;
        }
        if (type == byte.class) {
            return (BytesEncoder<E>) bytesEncoder;
        }
        if (type == char.class) {
            return (BytesEncoder<E>) charEncoder;
        }
        if (type == short.class) {
            return (BytesEncoder<E>) shortEncoder;
        }
        if (type == long.class) {
            return (BytesEncoder<E>) longEncoder;
        }
        if (type == float.class) {
            return (BytesEncoder<E>) floatEncoder;
        }
        if (type == double.class) {
            return (BytesEncoder<E>) doubleEncoder;
        }

        return new BytesEncoder<E>() {
            // Field-encoder pairs in the order they are written and read; the stream holds only
            // values, so encoder and decoder must see the same fields in the same order.
            List<Pair<Field, BytesEncoder<?>>> fields = new ArrayList<>();
            BytesEncoder<E> gsonEncoder = null;

            {
                // Registering before the fields are resolved lets a field whose type is this same
                // class find this instance in the cache, instead of recursing into
                // getDefaultEncoder without end.
                registerDefaultEncoder(typeToken, this);
                if (typeToken.getRawType().isInterface()
                        || Modifier.isAbstract(typeToken.getRawType().getModifiers())) {
                    // use gson encoder instead
                    gsonEncoder = getGsonEncoder(typeToken);
                } else {
                    Class current = typeToken.getRawType();
                    List<Class> clazzs = new ArrayList<>();
                    // Collects the class and each superclass up to but not including Object,
                    // subclass first, so inherited fields are written after the class's own
                    // fields.
                    do {
                        clazzs.add(current);
                        current = current.getSuperclass();
                    } while (current != null && current != Object.class);
                    for (Class clazz : clazzs) {
                        Field[] declaredFields = clazz.getDeclaredFields();
                        for (Field field : declaredFields) {
                            int mod = field.getModifiers();
                            // Static, final and transient fields are skipped; on decode they keep
                            // whatever the no-argument constructor gives them.
                            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
                                continue;
                            }
                            field.setAccessible(true);
                            BytesEncoder<?> encoder = getEncoder(getTypeToken(field.getGenericType()));
                            fields.add(Pair.of(field, encoder));
                        }
                    }
                }
            }

            @Override
            public void encode(OutputStream out, Object t) throws IOException {
                if (gsonEncoder != null) {
                    gsonEncoder.encode(out, t);
                    return;
                }
                // A leading presence byte tells null (0) apart from an object (1), because an
                // object with no encodable fields would otherwise write nothing at all.
                if (t == null) {
                    out.write(0);
                    return;
                }
                out.write(1);
                for (Pair<Field, BytesEncoder<?>> pair : fields) {
                    try {
                        pair.getRight().encode(out, pair.getLeft().get(t));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public E decode(InputStream in) throws IOException {
                if (gsonEncoder != null) {
                    return gsonEncoder.decode(in);
                }
                // Any byte other than 0, including -1 at end of stream, is taken as "present" and
                // leads into field decoding.
                int flag = in.read();
                if (flag == 0) {
                    return null;
                }
                E obj = null;
                try {
                    // Needs a no-argument constructor that can be called from here; instantiation
                    // or field-access failures are wrapped in RuntimeException.
                    obj = (E) typeToken.getRawType().newInstance();
                    for (Pair<Field, BytesEncoder<?>> pair : fields) {
                        Object value = pair.getRight().decode(in);
                        pair.getLeft().set(obj, value);
                    }
                    return obj;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Builds a token for the Type through the reflective constructor and then uses the cached
     * lookup, so a Type and the equal TypeToken share one encoder.
     */
    public static <E> BytesEncoder<E> getEncoder(Type type) {
        return (BytesEncoder<E>) getEncoder(getTypeToken(type));
    }

    /**
     * Synchronized so that one thread builds a missing encoder at a time; nothing is put into the
     * map here, because each encoder built by getDefaultEncoder registers itself.
     */
    public static synchronized <E> BytesEncoder<E> getEncoder(TypeToken<E> typeToken) {
        BytesEncoder<E> encoder = (BytesEncoder<E>) encodersMap.get(typeToken);
        if (encoder == null) {
            encoder = getDefaultEncoder(typeToken);
        }
        return encoder;
    }

    /**
     * Overwrites any cached encoder, unlike registerDefaultEncoder, so a custom encoder can
     * replace a default one that has already been built.
     */
    public static synchronized <E> void setEncoder(TypeToken<E> typeToken, BytesEncoder<E> encoder) {
        encodersMap.put(typeToken, encoder);
    }

    /**
     * A null value yields null rather than a byte array, so null never reaches the stream through
     * this entry point; any failure is rethrown unchecked.
     */
    public byte[] encode(T t) {
        if (t == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            this.encode(out, t);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /**
     * Reads one value from the start of the array; trailing bytes after that value are ignored.
     */
    public T decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            return decode(in);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public abstract void encode(OutputStream out, Object t) throws IOException;

    public abstract T decode(InputStream in) throws IOException;

    /**
     * Writes 7 bits per byte, low bits first, setting the high bit while more bits remain. For
     * 300: 300 & 0x7F is 44 and 300 >>> 7 is 2, so the bytes are 0xAC then 0x02. The unsigned
     * shift makes any negative int take five bytes.
     */
    public static void encodeVarInt(OutputStream out, int ii) throws IOException {
        do {
            int b = ii & 0x7F;
            ii >>>= 7;
            b += (ii == 0) ? 0 : 0x80;
            out.write(b);
        } while (ii != 0);
    }

    /**
     * Rebuilds the value from 7-bit groups; continuing past the fifth byte (shift 35) is rejected.
     * Decoding 0xAC 0x02 gives 44 | (2 << 7) = 300.
     */
    public static int decodeVarInt(InputStream in) throws IOException {
        int i = 0;
        int shift = 0;
        int bb;
        do {
            if (shift >= 32) {
                throw new IndexOutOfBoundsException("varint too long");
            }
            bb = in.read();
            if (bb == -1) {
                throw new EOFException("unexpected end of stream");
            }
            i |= ((bb & 0x7F) << shift);
            shift += 7;
        } while ((bb & 0x80) != 0);
        return i;
    }

    public static void encodeZigzag(OutputStream out, int i) throws IOException {
        // A non-negative n becomes 2n, so 5 becomes 10 and fits one varint byte; a negative value
        // keeps its sign bit, for example -1 stays -1 and takes five bytes. decodeZigzag reverses
        // this for every int.
        i = (i << 1) ^ (i >>> 31);
        encodeVarInt(out, i);
    }

    public static int decodeZigzag(InputStream in) throws IOException {
        int i = decodeVarInt(in);
        // Shifting the low bit back up to bit 31 restores the sign: 10 gives 5 ^ 0 = 5, and -1
        // gives 0x7FFFFFFF ^ 0x80000000 = -1.
        i = (i >>> 1) ^ (i << 31);
        return i;
    }

    /**
     * Same 7-bit layout as encodeVarInt for 64-bit values; a negative long takes ten bytes.
     */
    public static void encodeVarLong(OutputStream out, long ll) throws IOException {
        do {
            int bb = (int) (ll & 0x7F);
            ll >>>= 7;
            bb += (ll == 0) ? 0 : 0x80;
            out.write(bb);
        } while (ll != 0);
    }

    public static long decodeVarLong(InputStream in) throws IOException {
        long ll = 0;
        int shift = 0;
        int b;
        do {
            // Stops after the tenth byte (shift 70) so a stream of continuation bytes cannot loop
            // forever.
            if (shift >= 64) {
                throw new IndexOutOfBoundsException("varint too long");
            }
            b = in.read();
            if (b == -1) {
                throw new EOFException("unexpected end of stream");
            }
            ll |= ((b & 0x7FL) << shift);
            shift += 7;
        } while ((b & 0x80) != 0);
        return ll;
    }

    public static void encodeByte(OutputStream out, byte bt) throws IOException {
        out.write(bt);
    }

    public static byte decodeByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("unexpected end of stream");
        }
        return (byte) b;
    }

    /**
     * Reads exactly len bytes or throws EOFException. The buffer grows as data arrives, in reads
     * of at most 8192 bytes, so a large declared length does not allocate its full size before the
     * bytes exist; len 0 returns an empty array.
     */
    private static byte[] readFully(InputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream result = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                throw new EOFException("unexpected end of stream");
            }
            result.write(chunk, 0, n);
            remaining -= n;
        }
        return result.toByteArray();
    }

    public static void encodeChar(OutputStream out, char c) throws IOException {
        // ByteBuffer is big-endian by default, so every fixed-width helper here writes the most
        // significant byte first, and the matching decoders read it back the same way.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putChar(c);
        out.write(buffer.array());
    }

    public static char decodeChar(InputStream in) throws IOException {
        byte[] buf = readFully(in, 2);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getChar();
    }

    public static void encodeShort(OutputStream out, short s) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(s);
        out.write(buffer.array());
    }

    public static short decodeShort(InputStream in) throws IOException {
        byte[] buf = readFully(in, 2);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getShort();
    }

    public static void encodeInt(OutputStream out, int i) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(i);
        out.write(buffer.array());
    }

    public static int decodeInt(InputStream in) throws IOException {
        byte[] buf = readFully(in, 4);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getInt();
    }

    public static void encodeLong(OutputStream out, long ll) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(ll);
        out.write(buffer.array());
    }

    public static long decodeLong(InputStream in) throws IOException {
        byte[] buf = readFully(in, 8);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getLong();
    }

    public static void encodeFloat(OutputStream out, float f) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(f);
        out.write(buffer.array());
    }

    public static float decodeFloat(InputStream in) throws IOException {
        byte[] buf = readFully(in, 4);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getFloat();
    }

    public static void encodeDouble(OutputStream out, double d) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putDouble(d);
        out.write(buffer.array());
    }

    public static double decodeDouble(InputStream in) throws IOException {
        byte[] buf = readFully(in, 8);
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        return buffer.getDouble();
    }

    public static void encodeBoolean(OutputStream out, boolean b) throws IOException {
        out.write(b ? 1 : 0);
    }

    /**
     * Only a byte of 1 reads back as true; any other byte value gives false.
     */
    public static boolean decodeBoolean(InputStream in) throws IOException {
        int i = in.read();
        if (i == -1) {
            throw new EOFException("unexpected end of stream");
        }
        return (i == 1);
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count, and -1 marks null. For "haha" the
     * length 4 zigzags to 8, so the output is 0x08 followed by four bytes. IO errors are rethrown
     * unchecked.
     */
    public static void encodeString(OutputStream out, String s) {
        try {
            if (s == null) {
                encodeZigzag(out, -1);
                return;
            }
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            encodeZigzag(out, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A length of -1 means null; any other negative length is rejected by readFully.
     */
    public static String decodeString(InputStream in) throws IOException {
        int len = BytesEncoder.decodeZigzag(in);
        if (len == -1) {
            return null;
        }
        byte[] bytes = readFully(in, len);
        return new String(bytes, Charsets.UTF_8);
    }

    /**
     * Same layout as encodeString: zigzag length, -1 for null, then the raw bytes.
     */
    public static void encodeBytes(OutputStream out, byte[] s) {
        try {
            if (s == null) {
                encodeZigzag(out, -1);
                return;
            }
            encodeZigzag(out, s.length);
            out.write(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] decodeBytes(InputStream in) throws IOException {
        int len = BytesEncoder.decodeZigzag(in);
        if (len == -1) {
            return null;
        }
        return readFully(in, len);
    }

    /**
     * Array layout is a zigzag count, -1 for null, followed by each element in index order through
     * the element's own encoder. The element token is resolved once, when the encoder is built.
     */
    public static synchronized <E, A> BytesEncoder<A> getArrayEncoder(TypeToken<E> typeToken) {

        return new BytesEncoder<A>() {
            final Class<?> elementType = typeToken.getRawType();
            final BytesEncoder<E> elementEncoder = BytesEncoder.getEncoder(typeToken);

            {
                // Registers under the array type built from the element type, so that array type
                // resolves to this encoder on later lookups.
                Type arrayType = $Gson$Types.arrayOf(typeToken.getType());
                registerDefaultEncoder(getTypeToken(arrayType), this);
            }

            @Override
            public void encode(OutputStream out, Object o) throws IOException {
                if (o == null) {
                    encodeZigzag(out, -1);
                    return;
                }
                int len = Array.getLength(o);
                BytesEncoder.encodeZigzag(out, len);
                for (int i = 0; i < len; i++) {
                    elementEncoder.encode(out, Array.get(o, i));
                }
            }

            @Override
            public A decode(InputStream in) throws IOException {
                int len = BytesEncoder.decodeZigzag(in);
                if (len == -1) {
                    return null;
                }
                if (len < 0) {
                    throw new IOException("invalid length: " + len);
                }
                // Elements are decoded into a list first and then copied into an array of the
                // element's raw class, which also lets primitive component types be filled through
                // Array.set.
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    values.add(elementEncoder.decode(in));
                }
                Object elements = Array.newInstance(elementType, values.size());
                for (int i = 0; i < values.size(); i++) {
                    Array.set(elements, i, values.get(i));
                }

                return (A) elements;
            }
        };
    }

    public static synchronized <E> BytesEncoder<E> getCollectionEncoder(TypeToken<E> typeToken) {

        // Only the first type argument is used, so the element encoder is resolved once from the
        // declared type and not from the runtime elements.
        Type elementType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0];
        return new BytesEncoder<E>() {
            BytesEncoder elementEncoder = BytesEncoder.getEncoder(elementType);

            {
                registerDefaultEncoder(typeToken, this);
            }

            @Override
            public void encode(OutputStream out, Object o) throws IOException {
                if (o == null) {
                    encodeZigzag(out, -1);
                    return;
                }
                Collection elements = (Collection) o;
                // Elements are written in the collection's iteration order, which for a set or
                // queue is the order its decoded copy receives them.
                encodeZigzag(out, elements.size());
                for (Object element : elements) {
                    elementEncoder.encode(out, element);
                }
            }

            @Override
            public E decode(InputStream in) throws IOException {
                int len = BytesEncoder.decodeZigzag(in);
                if (len == -1) {
                    return null;
                }
                if (len < 0) {
                    throw new IOException("invalid length: " + len);
                }
                Collection elements = createInstance();
                for (int i = 0; i < len; i++) {
                    elements.add(elementEncoder.decode(in));
                }

                return (E) elements;
            }

            // Interfaces and abstract types are mapped to a concrete class: List to ArrayList, Set
            // to TreeSet when sorted and LinkedHashSet otherwise, Queue to LinkedList, anything
            // else to ArrayList. A concrete type is built with its no-argument constructor, and
            // ArrayList is used when that fails.
            public Collection createInstance() {
                Class<?> clz = typeToken.getRawType();
                if (clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
                    if (isInheritedFrom(clz, List.class)) {
                        return new ArrayList<>();
                    } else if (isInheritedFrom(clz, Set.class)) {
                        return isInheritedFrom(clz, SortedSet.class) ? new TreeSet<>() : new LinkedHashSet<>();
                    } else if (isInheritedFrom(clz, Queue.class)) {
                        return new LinkedList<>();
                    }
                    return new ArrayList<>();
                }
                try {
                    return (Collection) clz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                return new ArrayList<>();
            }

        };
    }

    public static synchronized <E> BytesEncoder<E> getMapEncoder(TypeToken<E> typeToken) {

        // Keys and values each get one encoder, resolved from the declared type arguments.
        Type keyType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0];
        Type valueType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[1];
        return new BytesEncoder<E>() {
            BytesEncoder keyEncoder = BytesEncoder.getEncoder(keyType);
            BytesEncoder valueEncoder = BytesEncoder.getEncoder(valueType);

            {
                registerDefaultEncoder(typeToken, this);
            }

            @Override
            public void encode(OutputStream out, Object o) throws IOException {
                if (o == null) {
                    encodeZigzag(out, -1);
                    return;
                }
                Map map = (Map) o;
                // Layout is a zigzag entry count, then key and value alternating per entry in
                // entrySet iteration order; a null map writes -1.
                encodeZigzag(out, map.size());
                for (Object entry : map.entrySet()) {
                    keyEncoder.encode(out, ((Map.Entry) entry).getKey());
                    valueEncoder.encode(out, ((Map.Entry) entry).getValue());
                }
            }

            @Override
            public E decode(InputStream in) throws IOException {
                int len = BytesEncoder.decodeZigzag(in);
                if (len == -1) {
                    return null;
                }
                if (len < 0) {
                    throw new IOException("invalid length: " + len);
                }
                Map map = createInstance();
                for (int i = 0; i < len; i++) {
                    // Entries go in with put, so a repeated key in the stream keeps only its last
                    // value and the result holds fewer entries than the count.
                    map.put(keyEncoder.decode(in), valueEncoder.decode(in));
                }

                return (E) map;
            }

            // Interfaces and abstract types map to TreeMap when sorted and to LinkedHashMap
            // otherwise, which keeps the stream order. A concrete type is built with its
            // no-argument constructor, and TreeMap is used when that fails.
            public Map createInstance() {
                Class<?> clz = typeToken.getRawType();
                if (clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
                    return isInheritedFrom(clz, SortedMap.class) ? new TreeMap<>() : new LinkedHashMap<>();
                }
                try {

                    return (Map) clz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                return new TreeMap<>();
            }

        };
    }

    public static synchronized <E> BytesEncoder<E> getEntryEncoder(TypeToken<E> typeToken) {

        // in fact, Entry is a interface
        Type keyType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0];
        // Both type arguments are read from the declared Entry type, so the key and value encoders
        // do not depend on the runtime entry class.
        Type valueType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[1];
        return new BytesEncoder<E>() {
            BytesEncoder keyEncoder = BytesEncoder.getEncoder(keyType);
            BytesEncoder valueEncoder = BytesEncoder.getEncoder(valueType);

            {
                registerDefaultEncoder(typeToken, this);
            }

            @Override
            public void encode(OutputStream out, Object o) throws IOException {
                // Unlike collections and maps, an entry has no count to carry null, so a single
                // presence byte does that: 0 for null, 1 before the key and value.
                if (o == null) {
                    out.write(0);
                    return;
                }
                out.write(1);
                Map.Entry pair = (Map.Entry) o;
                keyEncoder.encode(out, pair.getKey());
                valueEncoder.encode(out, pair.getValue());
            }

            @Override
            public E decode(InputStream in) throws IOException {
                int flag = in.read();
                if (flag == 0) {
                    return null;
                }

                // The key is decoded before the value, in the same order encode wrote them.
                return (E) createInstance(keyEncoder.decode(in), valueEncoder.decode(in));
            }

            // An interface or abstract type becomes a MutablePair. A concrete type is first tried
            // with a one-argument constructor taking the key, followed by setValue, and then with
            // a two-argument key and value constructor; if both fail, Pair.of is returned.
            public Map.Entry createInstance(Object key, Object value) {
                Class<?> clz = typeToken.getRawType();

                if (clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
                    return new MutablePair<>(key, value);
                }
                try {
                    try {
                        Constructor con = clz.getDeclaredConstructor(Object.class);
                        Map.Entry entry = (Map.Entry) con.newInstance(key);
                        entry.setValue(value);
                        return entry;
                    } catch (NoSuchMethodException e) {
                        Constructor con = clz.getDeclaredConstructor(Object.class, Object.class);
                        return (Map.Entry) con.newInstance(key, value);
                    }
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                        | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return Pair.of(key, value);
            }
        };
    }

    /**
     * An enum is stored as its zigzagged ordinal with -1 for null, so the wire value depends on
     * constant declaration order and changes if constants are reordered or inserted.
     */
    public static synchronized <E> BytesEncoder<E> getEnumEncoder(TypeToken<E> typeToken) {

        return new BytesEncoder<E>() {
            {
                registerDefaultEncoder(typeToken, this);
            }

            @Override
            public void encode(OutputStream out, Object o) throws IOException {
                int ordinal = o == null ? -1 : ((Enum) o).ordinal();
                encodeZigzag(out, ordinal);
            }

            @Override
            public E decode(InputStream in) throws IOException {
                int ordinal = BytesEncoder.decodeZigzag(in);
                if (ordinal == -1) {
                    return null;
                }
                try {
                    // The constants are fetched through the generated static values() on every
                    // decode; an ordinal outside that array throws ArrayIndexOutOfBoundsException.
                    E[] values = (E[]) typeToken.getRawType().getMethod("values").invoke(null);
                    return values[ordinal];
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public Map.Entry createInstance(Object key, Object value) {
                Class<?> clz = typeToken.getRawType();

                if (clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
                    return new MutablePair<>(key, value);
                }
                try {
                    try {
                        Constructor con = clz.getDeclaredConstructor(Object.class);
                        Map.Entry entry = (Map.Entry) con.newInstance(key);
                        entry.setValue(value);
                        return entry;
                    } catch (NoSuchMethodException e) {
                        Constructor con = clz.getDeclaredConstructor(Object.class, Object.class);
                        return (Map.Entry) con.newInstance(key, value);
                    }
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                        | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return Pair.of(key, value);
            }
        };
    }

    /**
     * Registered only under the boxed String token; stringEncoder delegates to the length-prefixed
     * UTF-8 helpers.
     */
    public static BytesEncoder<String> stringEncoder = new BytesEncoder<String>() {
        {
            registerDefaultEncoder(new TypeToken<String>() {
            }, this);
        }

        @Override
        public void encode(OutputStream out, Object obj) {
            encodeString(out, (String) obj);
        }

        @Override
        public String decode(InputStream in) throws IOException {
            return decodeString(in);
        }
    };

    /**
     * Writes exactly one byte; a null Byte is written as 0, so it reads back as 0 and not as null.
     */
    public static BytesEncoder<Byte> byteEncoder = new BytesEncoder<Byte>() {
        {
            registerDefaultEncoder(new TypeToken<Byte>() {
            }, this);
            registerDefaultEncoder(getTypeToken(byte.class), this);
        }

        @Override
        public void encode(OutputStream out, Object b) throws IOException {
            if (b == null) {
                encodeByte(out, (byte) 0);
            } else {
                encodeByte(out, (Byte) b);
            }
        }

        @Override
        public Byte decode(InputStream in) throws IOException {
            return decodeByte(in);
        }
    };

    /**
     * Two big-endian bytes; null is written as 0 and reads back as 0, and the encoder is
     * registered under both short and Short.
     */
    public static BytesEncoder<Short> shortEncoder = new BytesEncoder<Short>() {
        {
            registerDefaultEncoder(new TypeToken<Short>() {
            }, this);
            registerDefaultEncoder(getTypeToken(short.class), this);
        }

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeShort(out, (short) 0);
            } else {
                encodeShort(out, (Short) obj);
            }
        }

        @Override
        public Short decode(InputStream in) throws IOException {
            return decodeShort(in);
        }
    };

    /**
     * Two big-endian bytes holding the UTF-16 code unit; null is written as char 0.
     */
    public static BytesEncoder<Character> charEncoder = new BytesEncoder<Character>() {
        {
            registerDefaultEncoder(new TypeToken<Character>() {
            }, this);
            registerDefaultEncoder(getTypeToken(char.class), this);
        }

        @Override
        public void encode(OutputStream out, Object s) throws IOException {
            if (s == null) {
                encodeChar(out, (char) 0);
            } else {
                encodeChar(out, (Character) s);
            }
        }

        @Override
        public Character decode(InputStream in) throws IOException {
            return decodeChar(in);
        }
    };

    /**
     * Not registered in the cache, so it is used only where it is picked explicitly; null is
     * written as 0, and negative values take five bytes.
     */
    public static BytesEncoder<Integer> varIntEncoder = new BytesEncoder<Integer>() {

        @Override
        public void encode(OutputStream out, Object integer) throws IOException {
            if (integer == null) {
                encodeVarInt(out, 0);
            } else {
                encodeVarInt(out, (Integer) integer);
            }
        }

        @Override
        public Integer decode(InputStream in) throws IOException {
            return decodeVarInt(in);
        }
    };

    /**
     * Not registered in the cache; there is no null branch, so unboxing a null value throws
     * NullPointerException.
     */
    public static BytesEncoder<Integer> zigzagEncoder = new BytesEncoder<Integer>() {

        @Override
        public void encode(OutputStream out, Object integer) throws IOException {
            encodeZigzag(out, (Integer) integer);
        }

        @Override
        public Integer decode(InputStream in) throws IOException {
            return decodeZigzag(in);
        }
    };

    /**
     * Four fixed big-endian bytes, registered for both int and Integer, so any int field takes
     * four bytes whatever its value; null is written as 0.
     */
    public static BytesEncoder<Integer> integerEncoder = new BytesEncoder<Integer>() {
        {
            registerDefaultEncoder(new TypeToken<Integer>() {
            }, this);
            registerDefaultEncoder(getTypeToken(int.class), this);
        }

        @Override
        public void encode(OutputStream out, Object integer) throws IOException {
            if (integer == null) {
                encodeInt(out, 0);
            } else {
                encodeInt(out, (Integer) integer);
            }
        }

        @Override
        public Integer decode(InputStream in) throws IOException {
            return decodeInt(in);
        }
    };

    /**
     * Not registered in the cache; the variable-length form of longEncoder, with null written as
     * 0.
     */
    public static BytesEncoder<Long> varLongEncoder = new BytesEncoder<Long>() {

        @Override
        public void encode(OutputStream out, Object l) throws IOException {
            if (l == null) {
                encodeVarLong(out, 0L);
            } else {
                encodeVarLong(out, (Long) l);
            }
        }

        @Override
        public Long decode(InputStream in) throws IOException {
            return decodeVarLong(in);
        }
    };

    /**
     * Eight fixed big-endian bytes, registered for both long and Long; null is written as 0.
     */
    public static BytesEncoder<Long> longEncoder = new BytesEncoder<Long>() {
        {
            registerDefaultEncoder(new TypeToken<Long>() {
            }, this);
            registerDefaultEncoder(getTypeToken(long.class), this);
        }

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeLong(out, 0);
            } else {
                encodeLong(out, (Long) obj);
            }
        }

        @Override
        public Long decode(InputStream in) throws IOException {
            return decodeLong(in);
        }
    };

    /**
     * Four bytes holding the IEEE 754 bit pattern, so NaN and negative zero keep their bits; null
     * is written as 0.0f.
     */
    public static BytesEncoder<Float> floatEncoder = new BytesEncoder<Float>() {
        {
            registerDefaultEncoder(new TypeToken<Float>() {
            }, this);
            registerDefaultEncoder(getTypeToken(float.class), this);
        }

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeFloat(out, 0.0f);
            } else {
                encodeFloat(out, (Float) obj);
            }
        }

        @Override
        public Float decode(InputStream in) throws IOException {
            return decodeFloat(in);
        }
    };

    /**
     * Eight bytes holding the IEEE 754 bit pattern; null is written as 0.0.
     */
    public static BytesEncoder<Double> doubleEncoder = new BytesEncoder<Double>() {
        {
            registerDefaultEncoder(new TypeToken<Double>() {
            }, this);
            registerDefaultEncoder(getTypeToken(double.class), this);
        }

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeDouble(out, 0.0);
            } else {
                encodeDouble(out, (Double) obj);
            }
        }

        @Override
        public Double decode(InputStream in) throws IOException {
            return decodeDouble(in);
        }
    };

    /**
     * Registered for byte[] only; the length prefix uses zigzag with -1 for null.
     */
    public static BytesEncoder<byte[]> bytesEncoder = new BytesEncoder<byte[]>() {
        {
            registerDefaultEncoder(new TypeToken<byte[]>() {
            }, this);
        }

        @Override
        public void encode(OutputStream out, Object bytes) {
            encodeBytes(out, (byte[]) bytes);
        }

        @Override
        public byte[] decode(InputStream in) throws IOException {
            return decodeBytes(in);
        }
    };

    /**
     * One byte of 1 or 0; null is written as false, so it reads back as false and not as null.
     */
    public static BytesEncoder<Boolean> booleanEncoder = new BytesEncoder<Boolean>() {
        {
            registerDefaultEncoder(new TypeToken<Boolean>() {
            }, this);
            registerDefaultEncoder(getTypeToken(boolean.class), this);
        }

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeBoolean(out, false);
            } else {
                encodeBoolean(out, (Boolean) obj);
            }
        }

        @Override
        public Boolean decode(InputStream in) throws IOException {
            return decodeBoolean(in);
        }
    };

    /**
     * Not registered in the cache. The layout is the original length and the compressed length as
     * varints, then the Zstd frame; an original length of -1 marks null and takes five bytes.
     */
    public static BytesEncoder<byte[]> compressEncoder = new BytesEncoder<byte[]>() {

        @Override
        public void encode(OutputStream out, Object obj) throws IOException {
            if (obj == null) {
                encodeVarInt(out, -1);
                return;
            }
            byte[] bytes = (byte[]) obj;
            byte[] buf = Zstd.compress(bytes);
            encodeVarInt(out, bytes.length);
            encodeVarInt(out, buf.length);
            try {
                out.write(buf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public byte[] decode(InputStream in) throws IOException {
            // The original length read first tells Zstd.decompress how large a buffer to produce;
            // any negative value other than -1 is rejected before the compressed bytes are read.
            int originLen = decodeVarInt(in);
            if (originLen == -1) {
                return null;
            }
            if (originLen < 0) {
                throw new IOException("invalid length: " + originLen);
            }
            int len = decodeVarInt(in);
            byte[] buf;
            try {
                buf = readFully(in, len);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return Zstd.decompress(buf, originLen);
        }
    };

    /**
     * Round-trips a one-element String array through getEncoder; printing the array uses Object's
     * toString, so it shows the array's class and hash code, not its contents.
     */
    public static void main(String[] args) {
        ArrayList<String> list = new ArrayList<>();
        list.add("haha");
        BytesEncoder<String[]> encoder = BytesEncoder.getEncoder(new TypeToken<String[]>() {
        });
        byte[] buf = encoder.encode(list.toArray(new String[0]));
        String[] list2 = encoder.decode(buf);
        System.out.println(list2);
    }
}
