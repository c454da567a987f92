// Stand-in for Minecraft 1.20.1's InGameHud (intermediary net.minecraft.class_329): chat and action-bar text, printed to standard output.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();
    private String overlay;
    private int overlayTicks;

    public void method_1758(class_2561 message, boolean tinted) {
        String text = message.getString();
        // Printing is stub-only; the game draws this on screen.
        if (!text.equals(overlay) || overlayTicks <= 0) System.out.println("[action bar] " + text);
        overlay = text;
        overlayTicks = 60;
    }

    public void tick() {
        if (overlayTicks > 0 && --overlayTicks == 0) overlay = null;
    }

    public class_338 method_1743() {
        return chat;
    }

    public String overlay() {
        return overlay;
    }
}
