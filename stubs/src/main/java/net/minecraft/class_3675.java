// Stand-in for Minecraft 1.20.1's InputUtil (intermediary net.minecraft.class_3675): key types, keys and the held-key state.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class class_3675 {
    private static final Set<Integer> HELD = new HashSet<>();
    private static final Map<String, Integer> NAMES = new HashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put(String.valueOf(c), (int) c);
        for (char c = '0'; c <= '9'; c++) NAMES.put(String.valueOf(c), (int) c);
        for (int i = 1; i <= 12; i++) NAMES.put("F" + i, 289 + i);
        String[] named = {"SPACE", "32", "ESCAPE", "256", "ESC", "256", "ENTER", "257", "RETURN", "257", "TAB", "258",
                "BACKSPACE", "259", "INSERT", "260", "DELETE", "261", "RIGHT", "262", "LEFT", "263", "DOWN", "264",
                "UP", "265", "PAGE_UP", "266", "PAGE_DOWN", "267", "HOME", "268", "END", "269", "SHIFT", "340",
                "LEFT_SHIFT", "340", "CONTROL", "341", "CTRL", "341", "LEFT_CONTROL", "341", "ALT", "342",
                "LEFT_ALT", "342", "RIGHT_SHIFT", "344", "RIGHT_CONTROL", "345", "MINUS", "45", "EQUAL", "61",
                "COMMA", "44", "PERIOD", "46", "SLASH", "47", "KP_ENTER", "335"};
        for (int i = 0; i < named.length; i += 2) NAMES.put(named[i], Integer.parseInt(named[i + 1]));
    }

    public static int keyCode(String name) {
        Integer code = NAMES.get(name.toUpperCase(Locale.ROOT));
        return code == null ? -1 : code;
    }

    public static void setHeld(int keyCode, boolean held) {
        if (held) HELD.add(keyCode);
        else HELD.remove(keyCode);
    }

    /**
     * The window handle is ignored and the answer comes from the set kept by setHeld, whereas
     * Minecraft's InputUtil asks GLFW whether the key is down.
     */
    public static boolean method_15987(long window, int keyCode) {
        return HELD.contains(keyCode);
    }

    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    public enum class_307 {
        field_1668,
        field_1671,
        field_1672;

        /**
         * Builds a new key on each call, where Minecraft returns one cached key per code; equals
         * and hashCode keep new keys comparable.
         */
        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }

    public static final class class_306 {
        private final class_307 type;
        private final int code;

        public class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof class_306 key && key.type == type && key.code == code;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, code);
        }

        @Override
        public String toString() {
            return type + ":" + code;
        }
    }
}
