// Stand-in for Minecraft 1.20.1's ConfirmScreen (intermediary net.minecraft.class_410): yes/no question with a callback.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.util.List;

public class class_410 extends class_437 {
    protected final BooleanConsumer field_2403;
    private final class_2561 message;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.field_2403 = callback;
        this.message = message;
    }

    public class_2561 message() {
        return message;
    }

    @Override
    protected void method_25426() {
        int y = Math.min(field_22790 / 6 + 96, field_22790 - 25);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), b -> field_2403.accept(true))
                .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), b -> field_2403.accept(false))
                .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        List<String> lines = field_22793.wrap(message.getString(), field_22789 - 50);
        for (int i = 0; i < lines.size(); i++) {
            context.method_25300(field_22793, lines.get(i), field_22789 / 2, 90 + i * field_22793.field_2000, 0xFFFFFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            field_2403.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
