// Stand-in for Minecraft 1.20.1's literal text content (intermediary net.minecraft.class_2585).
package net.minecraft;

public record class_2585(String string) implements class_7417 {
    @Override
    public String asString() {
        return string;
    }
}
