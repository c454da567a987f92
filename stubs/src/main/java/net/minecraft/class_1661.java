// Stand-in for Minecraft 1.20.1's PlayerInventory (intermediary net.minecraft.class_1661): 36 main slots.
package net.minecraft;

public class class_1661 {
    public final class_1657 player;
    public final class_1799[] main = new class_1799[36];

    public class_1661(class_1657 player) {
        this.player = player;
    }

    public int method_7376() {
        for (int i = 0; i < main.length; i++) {
            if (main[i] == null || main[i].method_7960()) return i;
        }
        return -1;
    }

    /**
     * Never merges with matching stacks, unlike Minecraft.
     */
    public boolean method_7394(class_1799 stack) {
        int slot = method_7376();
        if (slot < 0 || stack.method_7960()) return false;
        main[slot] = stack;
        return true;
    }
}
