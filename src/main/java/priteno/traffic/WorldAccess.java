/*
 * Static helpers that each forward to one game call with fixed arguments, keeping these call
 * shapes in one place. They draw two cells of the map icon atlas, render a model, write one
 * vehicle vertex, look up a chunk, and read a compound tag through a class_2505 built with
 * 33_554_432.
 */
package priteno.traffic;

import java.io.DataInput;
import java.io.IOException;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_638;

final class WorldAccess {
    static float mapPartial(class_310 client) {
        return client.method_1488();
    }

    static void drawLocator(class_332 context) {
        // The atlas is 128 by 128. The locator draws the 8 by 8 cell at (0,0) at 10 by 10, centred
        // on the current origin.
        class_2960 texture = class_2960.method_12829("minecraft:textures/map/map_icons.png");
        context.method_25293(texture, -5, -5, 10, 10, 0.0f, 0.0f, 8, 8, 128, 128);
    }

    static void drawWaypoint(class_332 context, int x, int y) {
        // Same atlas, using the 8 by 8 cell at u 48, drawn at 6 by 6 centred on (x, y).
        class_2960 texture = class_2960.method_12829("minecraft:textures/map/map_icons.png");
        context.method_25293(texture, x - 3, y - 3, 6, 6, 48.0f, 0.0f, 8, 8, 128, 128);
    }

    static void passenger(class_591<?> model, class_4587 matrices, class_4588 vertices, int light, int overlay) {
        model.method_2828(matrices, vertices, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    static void vehicleVertex(class_4588 vertices, class_4587.class_4665 entry, float x, float y, float z,
                              float u, float v, float nx, float ny, float nz, int light) {
        // Writes one vertex through the chained builder in this order: the position through the
        // entry's method_23761 matrix, four 255 channel values, u and v, the fixed
        // class_4608.field_21444, light, and the normal through method_23762. method_1344 ends the
        // vertex.
        vertices.method_22918(entry.method_23761(), x, y, z).method_1336(255, 255, 255, 255)
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(light)
                .method_23763(entry.method_23762(), nx, ny, nz).method_1344();
    }

    static class_2818 loaded(class_638 world, int x, int z) {
        // May return null; WorldSurvey then takes the column from saved map data.
        return world.method_2935().method_2857(x, z, class_2806.field_12803, false);
    }

    static class_2487 read(DataInput input) throws IOException {
        return class_2507.method_10625(input, new class_2505(33_554_432L));
    }
}
