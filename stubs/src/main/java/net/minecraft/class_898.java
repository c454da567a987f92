// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher (intermediary net.minecraft.class_898): the method the mod's mixin targets.
package net.minecraft;

public class class_898 {
    private static final class_2960 TEXTURE = class_2960.method_12829("minecraft:textures/entity/generic.png");

    public int rendered;

    public void method_3954(class_1297 entity, double x, double y, double z, float yaw, float tickDelta,
                            class_4587 matrices, class_4597 consumers, int light) {
        rendered++;
        class_238 box = entity.method_5829();
        float halfX = (float) (box.field_1320 - box.field_1323) * 8.0F;
        float height = (float) (box.field_1325 - box.field_1322) * 16.0F;
        float halfZ = (float) (box.field_1324 - box.field_1321) * 8.0F;
        class_630 part = new class_630().cuboid(-halfX, 0, -halfZ, halfX * 2, height, halfZ * 2, 0);
        part.field_3675 = (float) Math.toRadians(-yaw);
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        part.render(matrices, consumers.getBuffer(class_1921.method_23576(TEXTURE)), light, class_4608.field_21444,
                1.0F, 1.0F, 1.0F, 1.0F);
        matrices.method_22909();
    }
}
