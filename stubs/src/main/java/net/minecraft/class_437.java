// Stand-in for Minecraft 1.20.1's Screen (intermediary net.minecraft.class_437): children, focus and input dispatch.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793 = class_327.SHARED;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        // Rebuilds the widgets on every call; Minecraft runs init only the first time and
        // afterwards just refreshes tab navigation, rebuilding only on resize.
        method_41843();
    }

    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    protected void method_41843() {
        method_37067();
        method_25395(null);
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_29638(List<Path> paths) {
    }

    public void method_25420(class_332 context) {
        // Always the dark gradient; Minecraft draws it only while a world is loaded and otherwise
        // draws the background texture.
        context.method_25296(0, 0, field_22789, field_22790, -1072689136, -804253680);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_4068> T method_37060(T drawable) {
        drawables.add(drawable);
        return drawable;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        drawables.remove(child);
        if (focused == child) method_25395(null);
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    public boolean method_25397() {
        return dragging;
    }

    public void method_25398(boolean value) {
        dragging = value;
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY)) return child.method_25406(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY)) return child.method_25401(mouseX, mouseY, amount);
        }
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) return true;
        // Tab just cycles the children list in order, with Shift going backwards; Minecraft walks
        // its focus navigation tree instead and also moves focus with the arrow keys, which this
        // stub does not.
        if (keyCode == 258 && !children.isEmpty()) {
            int step = method_25442() ? -1 : 1;
            int next = Math.floorMod(children.indexOf(focused) + step, children.size());
            method_25395(children.get(next));
            return true;
        }
        return false;
    }

    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public static boolean method_25442() {
        return class_3675.method_15987(0L, 340) || class_3675.method_15987(0L, 344);
    }

    public static boolean method_25441() {
        // Checks the Control keys on every platform; Minecraft checks the Super keys instead on
        // macOS.
        return class_3675.method_15987(0L, 341) || class_3675.method_15987(0L, 345);
    }
}
