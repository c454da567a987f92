// Stand-in for Minecraft 1.20.1's AbstractTexture (intermediary net.minecraft.class_1044): a texture the GUI can draw.
package net.minecraft;

import java.awt.image.BufferedImage;

public abstract class class_1044 implements AutoCloseable {
    public abstract BufferedImage image();

    @Override
    public void close() {
    }
}
