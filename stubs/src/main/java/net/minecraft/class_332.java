// Stand-in for Minecraft 1.20.1's DrawContext (intermediary net.minecraft.class_332): draws the GUI into a BufferedImage with Java2D.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix4f;

/**
 * Each draw call first resets the shared Graphics2D from the top of the matrix and scissor stacks,
 * so no state carries over between calls; items and missing textures get placeholders.
 */
public class class_332 {
    private static final Font FONT = font();
    private final BufferedImage target;
    private final class_1060 textures;
    private final Graphics2D graphics;
    private final class_4587 matrices = new class_4587();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    public final List<String> texts = new ArrayList<>();
    public int widgetDepth;

    public class_332(BufferedImage target, class_1060 textures) {
        this.target = target;
        this.textures = textures;
        this.graphics = target.createGraphics();
        graphics.setFont(FONT);
    }

    // Monospaced unless it lacks CJK glyphs and an installed font (e.g. Noto Sans CJK) has them.
    private static Font font() {
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 9);
        if (mono.canDisplay('路')) return mono;
        for (Font f : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            if (f.canDisplay('路') && f.canDisplay('A')) return f.deriveFont(Font.PLAIN, 9f);
        }
        return mono;
    }

    public BufferedImage image() {
        return target;
    }

    public int method_51421() {
        return target.getWidth();
    }

    public int method_51443() {
        return target.getHeight();
    }

    public class_4587 method_51448() {
        return matrices;
    }

    /**
     * Only the 2D part of the top matrix is used: its x/y scale, rotation and translation. The z
     * and perspective terms are dropped, unlike the game's full-matrix rendering.
     */
    private Graphics2D prepare() {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        Matrix4f m = matrices.method_23760().method_23761();
        graphics.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return graphics;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = prepare();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        Graphics2D g = prepare();
        g.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
    }

    public void method_44380() {
        scissors.pop();
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        // Unlike the game, text drawn outside any widget is also logged to texts with its
        // position.
        if (widgetDepth == 0 && !text.isBlank()) texts.add("\"" + text.strip() + "\" at " + x + " " + y);
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) glyphs(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        glyphs(text, x, y, color);
        return x + renderer.method_1727(text) + (shadow ? 1 : 0);
    }

    private void glyphs(String text, int x, int y, int color) {
        Graphics2D g = prepare();
        g.setColor(new Color(color, true));
        AffineTransform base = g.getTransform();
        for (int i = 0; i < text.length(); i++) {
            String glyph = String.valueOf(text.charAt(i));
            int width = g.getFontMetrics().stringWidth(glyph);
            int left = x + i * class_327.GLYPH_WIDTH;
            if (width <= class_327.GLYPH_WIDTH) {
                g.drawString(glyph, left, y + 8);
                continue;
            }
            // Wide (e.g. CJK) glyphs are squeezed into the 6 px cell.
            g.translate(left, y + 8);
            g.scale(class_327.GLYPH_WIDTH / (double) width, 1);
            g.drawString(glyph, 0, 0);
            g.setTransform(base);
        }
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(renderer, text.getString(), x, y, color, shadow);
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return method_51433(renderer, text, x, y, color, true);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return method_51433(renderer, text.getString(), x, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public void method_51440(class_327 renderer, class_2561 text, int x, int y, int width, int color) {
        List<String> lines = renderer.wrap(text.getString(), width);
        for (int i = 0; i < lines.size(); i++) {
            method_51433(renderer, lines.get(i), x, y + i * renderer.field_2000, color, false);
        }
    }

    public void method_25293(class_2960 id, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1044 texture = textures == null ? null : textures.method_4619(id);
        BufferedImage image = texture == null ? null : texture.image();
        // A missing texture fills the area with one solid color, not the game's checkered
        // missing-texture image.
        if (image == null) {
            method_25294(x, y, x + width, y + height, 0xFFF800F8);
            return;
        }
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        prepare().drawImage(image, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + regionWidth) * sx), (int) Math.round((v + regionHeight) * sy), null);
    }

    /**
     * The stack is ignored: only a framed empty box is drawn, never the item as the game draws it.
     */
    public void method_51427(class_1799 stack, int x, int y) {
        method_25294(x + 1, y + 1, x + 15, y + 15, 0xFF8B8B8B);
        method_49601(x + 1, y + 1, 14, 14, 0xFF373737);
    }
}
