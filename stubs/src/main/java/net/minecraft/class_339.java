// Stand-in for Minecraft 1.20.1's ClickableWidget (intermediary net.minecraft.class_339): bounds, message, state, mouse handling.
package net.minecraft;

/**
 * Keeps bounds, message, hover and focus like the game's widget, but subclasses draw flat frames
 * and labels through drawFrame and drawLabel instead of textures.
 */
public abstract class class_339 implements class_4068, class_364 {
    protected int field_22758;
    protected int field_22759;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x;
    private int y;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = inside(mouseX, mouseY);
        // Counting widget depth keeps text drawn by widgets out of the context's texts log.
        context.widgetDepth++;
        try {
            method_48579(context, mouseX, mouseY, delta);
        } finally {
            context.widgetDepth--;
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /**
     * The tooltip is only stored; nothing here draws it on hover as the game does.
     */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public class_7919 tooltip() {
        return tooltip;
    }

    public boolean method_49606() {
        return field_22762;
    }

    public boolean method_25367() {
        return field_22762 || focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    protected boolean method_25361(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inside(mouseX, mouseY);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return method_25361(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound plays here, unlike the game's widget.
        if (button != 0 || !method_25361(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0 || !field_22763 || !field_22764) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    public void method_25357(double mouseX, double mouseY) {
    }

    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    protected void drawFrame(class_332 context, int fill) {
        int border = method_25367() && field_22763 ? 0xFFFFFFFF : 0xFF000000;
        context.method_25294(x, y, x + field_22758, y + field_22759, fill);
        context.method_49601(x, y, field_22758, field_22759, border);
    }

    protected void drawLabel(class_332 context, String text) {
        class_327 renderer = class_327.SHARED;
        String shown = renderer.method_27523(text, field_22758 - 8);
        context.method_25300(renderer, shown, x + field_22758 / 2, y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
