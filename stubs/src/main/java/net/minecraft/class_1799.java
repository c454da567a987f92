// Stand-in for Minecraft 1.20.1's ItemStack (intermediary net.minecraft.class_1799): item, count and NBT.
package net.minecraft;

public class class_1799 {
    public final class_1792 item;
    public int count;
    private class_2487 nbt;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        // Unlike Minecraft, an air item does not count as empty here.
        return item == null || count <= 0;
    }

    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    public class_2487 getNbt() {
        return nbt;
    }

    @Override
    public String toString() {
        return count + " " + item + (nbt == null ? "" : " " + nbt);
    }
}
