// Host side of the stand-in renderer: a vertex consumer provider that records what is submitted, counted per render layer.
package standin.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public final class RecordingConsumers implements class_4597 {
    private final Map<class_1921, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        // Each layer keeps one recorder that gathers vertices until clear() and never draws them,
        // unlike Minecraft's buffer providers, which build geometry for drawing.
        return recorders.computeIfAbsent(layer, ignored -> new Recorder());
    }

    public Map<class_1921, Integer> vertexCounts() {
        Map<class_1921, Integer> counts = new LinkedHashMap<>();
        recorders.forEach((layer, recorder) -> counts.put(layer, recorder.vertices.size()));
        return counts;
    }

    public List<Vertex> vertices(class_1921 layer) {
        Recorder recorder = recorders.get(layer);
        return recorder == null ? List.of() : List.copyOf(recorder.vertices);
    }

    public int totalVertices() {
        return recorders.values().stream().mapToInt(recorder -> recorder.vertices.size()).sum();
    }

    public void clear() {
        recorders.clear();
    }

    public record Vertex(double x, double y, double z, int color, float u, float v, int overlay, int light,
                         float normalX, float normalY, float normalZ) {
    }

    private static final class Recorder implements class_4588 {
        private final List<Vertex> vertices = new ArrayList<>();
        private double x;
        private double y;
        private double z;
        private int color = -1;
        private float u;
        private float v;
        private int overlay;
        private int light;
        private float normalX;
        private float normalY;
        private float normalZ;

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            this.overlay = overlay;
            return this;
        }

        @Override
        public class_4588 method_22916(int light) {
            this.light = light;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            normalX = x;
            normalY = y;
            normalZ = z;
            return this;
        }

        @Override
        public void method_1344() {
            vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ));
        }
    }
}
