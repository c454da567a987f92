// Stand-in for Minecraft 1.20.1's GameOptions (intermediary net.minecraft.class_315): view distance and camera perspective.
package net.minecraft;

public class class_315 {
    public int viewDistance = 12;
    private class_5498 perspective = class_5498.field_26664;

    public int method_38521() {
        return viewDistance;
    }

    public class_5498 getPerspective() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        // Printing is stub-only; the game logs nothing here.
        if (perspective != this.perspective) System.out.println("[options] camera perspective " + perspective.describe());
        this.perspective = perspective;
    }
}
