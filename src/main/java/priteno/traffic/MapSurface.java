/*
 * color() gives 0 unless the state passes all three checks below. Otherwise it reads field_16011;
 * a zero stays 0, and any other value gets 0xFF forced into its top byte.
 */
package priteno.traffic;

import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_7923;

final class MapSurface {
    static int color(class_2680 state, class_1922 world, class_2338 position) {
        if (state.method_26215()
                || !"minecraft".equals(class_7923.field_41175.method_10221(state.method_26204()).method_12836())
                || !(state.method_27852(class_2246.field_10382) || state.method_26164(class_3481.field_15503)
                || state.method_26225() && state.method_26234(world, position))) {
            return 0;
        }
        int color = state.method_26205(world, position).field_16011;
        return color == 0 ? 0 : 0xFF000000 | color;
    }
}
