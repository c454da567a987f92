package priteno.traffic;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Base screen that draws no default background; subclasses fill the viewport themselves.
 */
abstract class TrafficMenu extends class_437 {
    TrafficMenu(class_2561 title) {
        super(title);
    }

    /**
     * Left empty so no default background is drawn behind these screens.
     */
    @Override
    public void method_25420(class_332 graphics) {
    }

    public void renderBackground(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
    }
}
