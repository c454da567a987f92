package priteno.traffic;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1111;
import net.minecraft.class_2960;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_5862;

/**
 * Builds the streamed sound definition and the Ogg decoder used for ambient tracks.
 */
final class AmbientDecoder {
    /**
     * Streamed definition at unit volume and pitch; the final argument is passed as 16.
     */
    static class_1111 sound(class_2960 id) {
        return new class_1111(id.toString(), class_5862.method_33908(1F),
                class_5862.method_33908(1F), 1, class_1111.class_1112.field_5474, true, false, 16);
    }

    static class_4234 open(InputStream in) throws IOException {
        return new class_4228(in);
    }
}
