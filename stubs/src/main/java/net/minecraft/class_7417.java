// Stand-in for Minecraft 1.20.1's TextContent (intermediary net.minecraft.class_7417): the own content of a text node.
package net.minecraft;

public interface class_7417 {
    String asString();
}
