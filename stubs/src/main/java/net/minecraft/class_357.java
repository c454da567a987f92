// Stand-in for Minecraft 1.20.1's SliderWidget (intermediary net.minecraft.class_357): a 0..1 value set by mouse or arrow keys.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        fromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        fromMouse(mouseX);
    }

    private void fromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Arrow keys always move the value here, unlike Minecraft's slider, which moves only after
        // Enter or Space has toggled keyboard adjusting on.
        if (keyCode != 263 && keyCode != 262) return false;
        setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (field_22758 - 8));
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        drawFrame(context, 0xFF303030);
        int handle = method_46426() + (int) (field_22753 * (field_22758 - 8));
        context.method_25294(handle, method_46427(), handle + 8, method_46427() + field_22759, 0xFF9A9A9A);
        drawLabel(context, method_25369().getString());
    }
}
