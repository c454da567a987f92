// Stand-in for Minecraft 1.20.1's ButtonWidget (intermediary net.minecraft.class_4185) and its builder: runs its action when pressed.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    protected static final class_7841 field_40754 = Supplier::get;
    protected final class_4241 field_22767;
    protected final class_7841 field_40755;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
            class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
        this.field_40755 = narrationSupplier;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        field_22767.method_25306(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        if (keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        // No click sound is played here, unlike Minecraft's pressable widget, which plays the
        // button sound before pressing on Enter, Space or keypad Enter.
        method_25306();
        return true;
    }

    protected class_5250 method_25360() {
        return field_40755.method_46437(() -> class_2561.method_43469("gui.narrate.button", method_25369()));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        drawFrame(context, !field_22763 ? 0xFF2C2C2C : field_22762 ? 0xFF7A7A9A : 0xFF5A5A5A);
        drawLabel(context, method_25369().getString());
    }

    @FunctionalInterface
    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 method_46437(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7841 narrationSupplier = field_40754;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_7840 method_46435(class_7841 narrationSupplier) {
            this.narrationSupplier = narrationSupplier;
            return this;
        }

        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress, narrationSupplier);
            button.method_47400(tooltip);
            return button;
        }
    }
}
