// Stand-in for Minecraft 1.20.1's StringVisitable (intermediary net.minecraft.class_5348): plain text of a text value.
package net.minecraft;

public interface class_5348 {
    String getString();

    static class_5348 plain(String text) {
        return () -> text;
    }
}
