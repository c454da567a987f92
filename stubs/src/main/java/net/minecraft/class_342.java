// Stand-in for Minecraft 1.20.1's TextFieldWidget (intermediary net.minecraft.class_342): editable text with cursor, limit and filter.
package net.minecraft;

import java.util.function.Predicate;

/**
 * Edits through one cursor with no selection. Typing, erasing and setText leave text and cursor
 * unchanged when the predicate rejects the result, and drawing scrolls the shown text so the
 * cursor stays in view.
 */
public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> predicate = value -> true;
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public void method_1852(String value) {
        if (!predicate.test(value)) return;
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int length) {
        maxLength = length;
        if (text.length() > length) text = text.substring(0, length);
        cursor = Math.min(cursor, text.length());
    }

    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public boolean editable() {
        return editable;
    }

    public void method_1867(String typed) {
        StringBuilder clean = new StringBuilder();
        for (char c : typed.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') clean.append(c);
        int room = maxLength - text.length();
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = text.substring(0, cursor) + insert + text.substring(cursor);
        if (!predicate.test(next)) return;
        text = next;
        cursor += insert.length();
    }

    private void erase(int from, int to) {
        if (!editable || from < 0 || to > text.length() || from >= to) return;
        String next = text.substring(0, from) + text.substring(to);
        if (!predicate.test(next)) return;
        text = next;
        cursor = from;
    }

    private boolean active() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!active() || chr < ' ' || chr == 127) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!active()) return false;
        // Only six key codes are handled, for erasing and cursor moves; there is no selection,
        // clipboard or word-wise movement as in the game's field.
        switch (keyCode) {
            case 259 -> erase(cursor - 1, cursor);
            case 261 -> erase(cursor, cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        cursor = Math.max(0, Math.min(text.length(), (int) (mouseX - method_46426() - 4) / class_327.GLYPH_WIDTH));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + field_22758 - 1, y + field_22759 - 1, 0xFF000000);
        int ty = y + (field_22759 - 8) / 2;
        int room = Math.max(1, (field_22758 - 8) / class_327.GLYPH_WIDTH);
        int start = Math.max(0, cursor - room);
        String shown = text.substring(start, Math.min(text.length(), start + room));
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51433(renderer, renderer.method_27523(placeholder.getString(), field_22758 - 8), x + 4, ty, 0x707070, true);
        } else {
            context.method_51433(renderer, shown, x + 4, ty, editable ? 0xE0E0E0 : 0x707070, true);
        }
        // The cursor is drawn steadily, without the game's blinking.
        if (method_25370() && editable) {
            int cx = x + 4 + (cursor - start) * class_327.GLYPH_WIDTH;
            context.method_25294(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
