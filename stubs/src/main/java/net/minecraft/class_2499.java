// Stand-in for Minecraft 1.20.1's NbtList (intermediary net.minecraft.class_2499): only what the mod calls.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();
    private byte type = END;

    static class_2499 read(DataInput input, int depth, class_2505 tracker) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        if (type == END && size > 0) throw new IOException("Missing type on ListTag");
        tracker.add(4L * size);
        class_2499 list = new class_2499();
        list.type = type;
        for (int i = 0; i < size; i++) list.values.add(class_2520.read(type, input, depth + 1, tracker));
        return list;
    }

    public byte getHeldType() {
        return type;
    }

    @Override
    public byte getType() {
        return LIST;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(values.isEmpty() ? END : type);
        output.writeInt(values.size());
        for (class_2520 value : values) value.write(output);
    }

    @Override
    public class_2499 copy() {
        class_2499 copy = new class_2499();
        copy.type = type;
        for (class_2520 value : values) copy.values.add(value.copy());
        return copy;
    }

    public class_2487 method_10602(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 compound
                ? compound : new class_2487();
    }

    private void accept(class_2520 element) {
        // Throws IllegalArgumentException for an end tag or a mismatched type, where Minecraft's
        // NbtList.add and set throw UnsupportedOperationException.
        if (element.getType() == END) throw new IllegalArgumentException("Can't add an end tag to a list");
        if (type == END || values.isEmpty()) type = element.getType();
        else if (type != element.getType())
            throw new IllegalArgumentException("Trying to add tag of type " + element.getType() + " to list of " + type);
    }

    @Override
    public class_2520 get(int index) {
        return values.get(index);
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        accept(element);
        return values.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        accept(element);
        values.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        class_2520 removed = values.remove(index);
        if (values.isEmpty()) type = END;
        return removed;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2499 l && l.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
