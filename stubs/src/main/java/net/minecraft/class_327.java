// Stand-in for Minecraft 1.20.1's TextRenderer (intermediary net.minecraft.class_327): fixed 6 px glyphs, 9 px lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Every character is 6 px wide, unlike the game's per-glyph widths, so widths, trimming and
 * wrapping all count characters.
 */
public class class_327 {
    public static final class_327 SHARED = new class_327();
    public static final int GLYPH_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * GLYPH_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / GLYPH_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<String> wrap(String text, int maxWidth) {
        int per = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > per) {
                int cut = rest.lastIndexOf(' ', per);
                if (cut <= 0) cut = per;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}
