// Stand-in for Minecraft 1.20.1's KeyBinding (intermediary net.minecraft.class_304): bound key, held state and counted presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private final String translationKey;
    private final String category;
    private final class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.boundKey = type.method_1447(code);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static List<class_304> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL));
        }
    }

    /**
     * Here and in method_1416, every binding on the key is updated. Minecraft maps each key to one
     * binding, the last one made for it, and only that binding gets the press.
     */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : all()) if (binding.boundKey.equals(key)) binding.timesPressed++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : all()) if (binding.boundKey.equals(key)) binding.pressed = pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == -1
                ? boundKey.method_1442() == class_3675.class_307.field_1671 && boundKey.method_1444() == scanCode
                : boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == keyCode;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public class_3675.class_306 boundKey() {
        return boundKey;
    }
}
