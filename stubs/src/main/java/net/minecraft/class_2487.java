// Stand-in for Minecraft 1.20.1's NbtCompound (intermediary net.minecraft.class_2487): only what the mod calls, plus
// plain-named getters and setters for the host.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * Keeps insertion order, so write and toString give keys in the order they were put;
     * Minecraft's NbtCompound holds a HashMap with no such order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    static class_2487 read(DataInput input, int depth, class_2505 tracker) throws IOException {
        class_2487 compound = new class_2487();
        byte type;
        while ((type = input.readByte()) != END) {
            String key = input.readUTF();
            tracker.add(28 + 2L * key.length());
            compound.entries.put(key, class_2520.read(type, input, depth + 1, tracker));
        }
        return compound;
    }

    @Override
    public byte getType() {
        return COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().getType());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(END);
    }

    @Override
    public class_2487 copy() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.copy()));
        return copy;
    }

    public Set<String> getKeys() {
        return entries.keySet();
    }

    public int getSize() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public class_2520 get(String key) {
        return entries.get(key);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /**
     * Only an exact type match counts here; Minecraft's NbtCompound.contains also takes type 99 as
     * matching any numeric tag.
     */
    public boolean contains(String key, int type) {
        class_2520 element = entries.get(key);
        return element != null && element.getType() == type;
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10556(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        entries.put(key, new Numeric(BYTE, value));
    }

    public void putShort(String key, short value) {
        entries.put(key, new Numeric(SHORT, value));
    }

    public void putInt(String key, int value) {
        entries.put(key, new Numeric(INT, value));
    }

    public void putLong(String key, long value) {
        entries.put(key, new Numeric(LONG, value));
    }

    public void putFloat(String key, float value) {
        entries.put(key, new Numeric(FLOAT, value));
    }

    public void putDouble(String key, double value) {
        entries.put(key, new Numeric(DOUBLE, value));
    }

    public void putByteArray(String key, byte[] value) {
        entries.put(key, new ByteArray(value));
    }

    public void putIntArray(String key, int[] value) {
        entries.put(key, new IntArray(value));
    }

    public void putLongArray(String key, long[] value) {
        entries.put(key, new LongArray(value));
    }

    private Number number(String key) {
        return entries.get(key) instanceof Numeric numeric ? numeric.value() : 0;
    }

    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return method_10571(key) != 0;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.asString() : "";
    }

    public byte[] method_10547(String key) {
        return entries.get(key) instanceof ByteArray array ? array.value() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return entries.get(key) instanceof IntArray array ? array.value() : new int[0];
    }

    public long[] method_10565(String key) {
        return entries.get(key) instanceof LongArray array ? array.value() : new long[0];
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.getHeldType() == type)) return list;
        return new class_2499();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
