// Stand-in for Minecraft 1.20.1's NativeImage (intermediary net.minecraft.class_1011): ABGR pixels in an int array, PNG via ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored and pixels always start as zero, and a width or height of zero or less is
     * not rejected as Minecraft does.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Not an image");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) result.method_4305(x, y, swap(image.getRGB(x, y)));
        }
        return result;
    }

    private static int swap(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    public int method_4315(int x, int y) {
        return pixels[index(x, y)];
    }

    public void method_4305(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (pixels == null) return image;
        for (int i = 0; i < pixels.length; i++) image.setRGB(i % width, i / width, swap(pixels[i]));
        return image;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
