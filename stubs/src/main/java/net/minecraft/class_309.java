// Stand-in for Minecraft 1.20.1's Keyboard (intermediary net.minecraft.class_309): routes keys to the open screen or the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    public class_309(class_310 client) {
        this.client = client;
    }

    public void method_1466(long window, int key, int scanCode, int action, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == 0) screen.method_16803(key, scanCode, modifiers);
            else screen.method_25404(key, scanCode, modifiers);
            return;
        }
        class_3675.class_306 bound = class_3675.method_15985(key, scanCode);
        class_304.method_1416(bound, action != 0);
        if (action == 1) class_304.method_1420(bound);
    }

    public void method_1457(long window, int codePoint, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) screen.method_25400(c, modifiers);
    }

    /**
     * The text is kept in a field and printed, not placed on the system clipboard as in Minecraft,
     * which goes through GLFW.
     */
    public void method_1455(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String method_1460() {
        return clipboard;
    }
}
