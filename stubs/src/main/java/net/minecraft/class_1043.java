// Stand-in for Minecraft 1.20.1's NativeImageBackedTexture (intermediary net.minecraft.class_1043): shows its image as of the last upload.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1043 extends class_1044 {
    private class_1011 image;
    private BufferedImage uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        uploaded = image == null ? null : image.toImage();
    }

    @Override
    public BufferedImage image() {
        return uploaded;
    }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
        uploaded = null;
    }
}
