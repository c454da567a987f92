// Stand-in for Minecraft 1.20.1's InGameHud (intermediary net.minecraft.class_329): chat and action-bar text, printed to standard output.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();
    private String overlay;

    public void method_1758(class_2561 message, boolean tinted) {
        overlay = message.getString();
        System.out.println("[action bar] " + overlay);
    }

    public class_338 method_1743() {
        return chat;
    }

    public String overlay() {
        return overlay;
    }
}
