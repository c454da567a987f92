// Stand-in for Minecraft 1.20.1's NbtElement (intermediary net.minecraft.class_2520), with the numeric and array tags
// as nested classes: reading and writing the binary NBT format.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public interface class_2520 {
    byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7, STRING = 8, LIST = 9,
            COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    byte getType();

    void write(DataOutput output) throws IOException;

    class_2520 copy();

    default String asString() {
        return toString();
    }

    static class_2520 read(byte type, DataInput input, int depth, class_2505 tracker) throws IOException {
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        tracker.add(16);
        switch (type) {
            case BYTE: tracker.add(1); return new Numeric(BYTE, input.readByte());
            case SHORT: tracker.add(2); return new Numeric(SHORT, input.readShort());
            case INT: tracker.add(4); return new Numeric(INT, input.readInt());
            case LONG: tracker.add(8); return new Numeric(LONG, input.readLong());
            case FLOAT: tracker.add(4); return new Numeric(FLOAT, input.readFloat());
            case DOUBLE: tracker.add(8); return new Numeric(DOUBLE, input.readDouble());
            case BYTE_ARRAY: {
                int length = input.readInt();
                tracker.add(length);
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                return new ByteArray(bytes);
            }
            case STRING: {
                String value = input.readUTF();
                tracker.add(2L * value.length());
                return class_2519.method_23256(value);
            }
            case LIST: return class_2499.read(input, depth, tracker);
            case COMPOUND: return class_2487.read(input, depth, tracker);
            case INT_ARRAY: {
                int length = input.readInt();
                tracker.add(4L * length);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) values[i] = input.readInt();
                return new IntArray(values);
            }
            case LONG_ARRAY: {
                int length = input.readInt();
                tracker.add(8L * length);
                long[] values = new long[length];
                for (int i = 0; i < length; i++) values[i] = input.readLong();
                return new LongArray(values);
            }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }

    final class Numeric implements class_2520 {
        private final byte type;
        private final Number value;

        public Numeric(byte type, Number value) {
            this.type = type;
            this.value = value;
        }

        public Number value() {
            return value;
        }

        @Override
        public byte getType() {
            return type;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            switch (type) {
                case BYTE -> output.writeByte(value.byteValue());
                case SHORT -> output.writeShort(value.shortValue());
                case INT -> output.writeInt(value.intValue());
                case LONG -> output.writeLong(value.longValue());
                case FLOAT -> output.writeFloat(value.floatValue());
                default -> output.writeDouble(value.doubleValue());
            }
        }

        @Override
        public class_2520 copy() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Numeric n && n.type == type && n.value.equals(value);
        }

        @Override
        public int hashCode() {
            return 31 * type + value.hashCode();
        }

        @Override
        public String toString() {
            String suffix = switch (type) {
                case BYTE -> "b";
                case SHORT -> "s";
                case LONG -> "L";
                case FLOAT -> "f";
                case DOUBLE -> "d";
                default -> "";
            };
            return value + suffix;
        }
    }

    final class ByteArray implements class_2520 {
        private final byte[] value;

        public ByteArray(byte[] value) {
            this.value = value;
        }

        public byte[] value() {
            return value;
        }

        @Override
        public byte getType() {
            return BYTE_ARRAY;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            output.writeInt(value.length);
            output.write(value);
        }

        @Override
        public class_2520 copy() {
            return new ByteArray(value.clone());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ByteArray a && Arrays.equals(a.value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            // Prints only the length, unlike Minecraft, which lists each byte, as in [B;1B,2B].
            return "[B;" + value.length + " bytes]";
        }
    }

    final class IntArray implements class_2520 {
        private final int[] value;

        public IntArray(int[] value) {
            this.value = value;
        }

        public int[] value() {
            return value;
        }

        @Override
        public byte getType() {
            return INT_ARRAY;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            output.writeInt(value.length);
            for (int v : value) output.writeInt(v);
        }

        @Override
        public class_2520 copy() {
            return new IntArray(value.clone());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IntArray a && Arrays.equals(a.value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            // Keeps the spaces from Arrays.toString, giving [I;1, 2, 3] where Minecraft prints
            // [I;1,2,3].
            return "[I;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]";
        }
    }

    final class LongArray implements class_2520 {
        private final long[] value;

        public LongArray(long[] value) {
            this.value = value;
        }

        public long[] value() {
            return value;
        }

        @Override
        public byte getType() {
            return LONG_ARRAY;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            output.writeInt(value.length);
            for (long v : value) output.writeLong(v);
        }

        @Override
        public class_2520 copy() {
            return new LongArray(value.clone());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LongArray a && Arrays.equals(a.value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            // Prints only the length, unlike Minecraft, which lists each value, as in [L;1L,2L].
            return "[L;" + value.length + " longs]";
        }
    }
}
