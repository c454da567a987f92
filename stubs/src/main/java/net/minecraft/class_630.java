// Stand-in for Minecraft 1.20.1's ModelPart (intermediary net.minecraft.class_630): only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_630 {
    private static final float[][] FACES = {
            {0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, -1, 0},
            {0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 0},
            {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, -1},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
            {1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0}
    };

    public float pivotX;
    public float pivotY;
    public float pivotZ;
    public float field_3654;
    public float field_3675;
    public float roll;
    public boolean visible = true;
    private final List<float[]> cuboids = new ArrayList<>();
    private final Map<String, class_630> children = new LinkedHashMap<>();

    public class_630 cuboid(float x, float y, float z, float sizeX, float sizeY, float sizeZ, float dilation) {
        cuboids.add(new float[] {x - dilation, y - dilation, z - dilation,
                x + sizeX + dilation, y + sizeY + dilation, z + sizeZ + dilation});
        return this;
    }

    public class_630 pivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
        return this;
    }

    public class_630 child(String name, class_630 part) {
        children.put(name, part);
        return this;
    }

    public class_630 child(String name) {
        class_630 part = children.get(name);
        if (part == null) {
            throw new IllegalArgumentException("no child part " + name);
        }
        return part;
    }

    public void method_17138(class_630 other) {
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
        roll = other.roll;
        pivotX = other.pivotX;
        pivotY = other.pivotY;
        pivotZ = other.pivotZ;
    }

    public void render(class_4587 matrices, class_4588 vertices, int light, int overlay, float r, float g, float b, float a) {
        if (!visible) {
            return;
        }
        matrices.method_22903();
        matrices.method_22904(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || roll != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(roll, field_3675, field_3654));
        }
        Matrix4f position = matrices.method_23760().method_23761();
        Matrix3f normal = matrices.method_23760().method_23762();
        for (float[] box : cuboids) {
            for (float[] face : FACES) {
                for (int corner = 0; corner < 4; corner++) {
                    float x = (face[corner * 3] == 0 ? box[0] : box[3]) / 16.0F;
                    float y = (face[corner * 3 + 1] == 0 ? box[1] : box[4]) / 16.0F;
                    float z = (face[corner * 3 + 2] == 0 ? box[2] : box[5]) / 16.0F;
                    vertices.method_22918(position, x, y, z)
                            .method_1336((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255))
                            .method_22913(corner == 1 || corner == 2 ? 1.0F : 0.0F, corner >= 2 ? 1.0F : 0.0F)
                            .method_22922(overlay).method_22916(light)
                            .method_23763(normal, face[12], face[13], face[14]);
                    vertices.method_1344();
                }
            }
        }
        for (class_630 part : children.values()) {
            part.render(matrices, vertices, light, overlay, r, g, b, a);
        }
        matrices.method_22909();
    }
}
