// Stand-in for Minecraft 1.20.1's ChatHud (intermediary net.minecraft.class_338): chat lines, printed to standard output.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final List<String> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        String text = message.getString();
        // Kept without limit, oldest first; the game keeps only the newest 100.
        messages.add(text);
        System.out.println("[chat] " + text);
    }

    public List<String> messages() {
        return messages;
    }
}
