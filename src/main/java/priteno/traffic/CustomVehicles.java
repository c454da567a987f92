/*
 * Keeps the library of imported custom vehicles, each in a UUID-named folder under directory()
 * holding model.bbmodel, atlas.png and settings.json. load, importModel, save and remove change
 * disk first and then swap the static entries list for a new unmodifiable one, which callers read
 * through entries(). compile turns the untransformed mesh and the Options into a placed mesh,
 * checks it against traffic size limits, fills missing lamps from the bounds and bundled sizes,
 * and wraps it in a TrafficVehicle. select then mixes these vehicles into traffic by weight.
 */
package priteno.traffic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CustomVehicles {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Caps both how many folders load reads and how many models importModel accepts.
     */
    private static final int MAX_MODELS = 16;
    /**
     * Replaced whole on each change, never mutated; save and remove find entries by identity, so
     * callers must pass an object taken from this list.
     */
    private static List<Entry> entries = List.of();

    record Model(float[] mesh, BufferedImage texture, VehicleRenderer.Lights lights,
                 double[][] boxes, double length, double halfWidth, double height) {}

    record Options(TrafficVehicle.Shape type, float weight, float scale, float along, float up, float side,
                   float pitch, float yaw, float roll, VehicleRenderer.Socket front, VehicleRenderer.Socket rear) {
        /**
         * Every Options is range-checked on construction, so settings read from JSON and edits
         * from the screen both fail here with a message naming the field and its bounds.
         */
        Options {
            if (type == null) {throw new IllegalArgumentException("请选择载具类型");}
            range(weight, 0, 100, "出现概率");
            range(scale, 0.05F, 8, "缩放");
            for (float v : new float[]{along, up, side}) {range(v, -8, 8, "位置偏移");}
            for (float v : new float[]{pitch, yaw, roll}) {range(v, -360, 360, "旋转");}
            for (VehicleRenderer.Socket lamp : new VehicleRenderer.Socket[]{front, rear}) {
                if (lamp != null) {validate(lamp);}
            }
        }

        /**
         * Defaults for a new import: car shape, weight 10, unit scale, no offset or rotation, and
         * null lamps so both are placed automatically.
         */
        static Options defaults() {
            return new Options(TrafficVehicle.Shape.CAR, 10, 1, 0, 0, 0, 0, 0, 0, null, null);
        }

        private static void validate(VehicleRenderer.Socket lamp) {
            range(lamp.x(), -20, 20, "车灯前后");
            range(lamp.y(), -8, 12, "车灯高度");
            range(lamp.z(), 0, 8, "车灯半间距");
            range(lamp.width(), 0.02F, 2, "车灯半宽");
            range(lamp.height(), 0.02F, 2, "车灯半高");
        }

        private static void range(float number, float min, float max, String label) {
            // isFinite rejects NaN, which the comparisons alone would let through, and infinities.
            // Example: scale 10 fails the 0.05 to 8 check.
            if (!Float.isFinite(number) || number < min || number > max) {
                throw new IllegalArgumentException(label + "应在 " + min + " 到 " + max + " 之间");
            }
        }
    }

    /**
     * source keeps the untransformed mesh so later option changes are compiled from it rather than
     * from an already moved copy; vehicle is the compiled result.
     */
    record Entry(String id, String name, Options options, CustomVehicleMesh.Source source, TrafficVehicle vehicle) {}
    /**
     * The shape written to and read from settings.json.
     */
    private record Settings(String name, Options options) {}

    static Path directory() {
        return TrafficFiles.folder().resolve("vehicles");
    }

    static List<Entry> entries() {
        return entries;
    }

    static void load() {
        // With no folder the current list is left as it is.
        if (!Files.isDirectory(directory())) {return;}
        ArrayList<Entry> loaded = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory())) {
            // Only UUID-named folders count, which skips .import- staging folders and .removed-
            // folders; sorting by name keeps the first 16 the same between loads.
            for (Path dir : files.filter(p -> Files.isDirectory(p) && uuidNamed(p)).sorted().limit(MAX_MODELS).toList()) {
                try (BufferedReader reader = Files.newBufferedReader(dir.resolve("settings.json"))) {
                    Settings settings = JSON.fromJson(reader, Settings.class);
                    CustomVehicleMesh.Source source = CustomVehicleMesh.read(dir.resolve("model.bbmodel"), dir.resolve("atlas.png"));
                    loaded.add(compile(dir.getFileName().toString(), settings.name, settings.options, source));
                } catch (IOException | RuntimeException e) {
                    TrafficClient.LOG.warn("Skipping custom vehicle {}", dir.getFileName(), e);
                }
            }
        } catch (IOException e) {
            TrafficClient.LOG.warn("Could not read custom vehicles", e);
        }
        entries = List.copyOf(loaded);
    }

    private static boolean uuidNamed(Path dir) {
        // Matches the 36-character lowercase form that UUID.randomUUID().toString() produces.
        return dir.getFileName().toString().matches("[a-f0-9-]{36}");
    }

    static Entry importModel(Path path) throws IOException {
        if (entries.size() >= MAX_MODELS) {throw new IOException("车模库上限为 " + MAX_MODELS + " 辆");}
        String file = path.getFileName().toString();
        if (!file.toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {throw new IOException("请拖入一个 .bbmodel 文件");}
        // Drops the 8 characters of ".bbmodel"; the texture is looked up beside the file as
        // name.png.
        String name = file.substring(0, file.length() - 8);
        CustomVehicleMesh.Source source = CustomVehicleMesh.read(path, path.resolveSibling(name + ".png"));
        // Compiling before any write means a model that fails the size check leaves the folder
        // untouched.
        Entry entry = compile(UUID.randomUUID().toString(), name, Options.defaults(), source);
        Files.createDirectories(directory());
        // Staging inside directory() keeps the atomic move on one file system, so a half-written
        // model never appears under its UUID name.
        Path staging = Files.createTempDirectory(directory(), ".import-");
        try {
            Files.copy(path, staging.resolve("model.bbmodel"));
            // The texture is re-encoded as PNG from the decoded image rather than copied.
            if (!ImageIO.write(source.texture(), "PNG", staging.resolve("atlas.png").toFile())) {throw new IOException("无法保存 PNG");}
            Files.writeString(staging.resolve("settings.json"), JSON.toJson(new Settings(name, entry.options)));
            Files.move(staging, directory().resolve(entry.id), StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the staging path no longer exists and these are no-ops;
            // after a failure they remove partial files before the then-empty folder.
            Files.deleteIfExists(staging.resolve("settings.json"));
            Files.deleteIfExists(staging.resolve("model.bbmodel"));
            Files.deleteIfExists(staging.resolve("atlas.png"));
            Files.deleteIfExists(staging);
        }
        ArrayList<Entry> next = new ArrayList<>(entries);
        next.add(entry);
        entries = List.copyOf(next);
        return entry;
    }

    static Entry save(Entry previous, Options options) throws IOException {
        // Recompiling first checks the new options against the size limits before anything is
        // written.
        Entry entry = compile(previous.id, previous.name, options, previous.source);
        Path dir = directory().resolve(entry.id);
        Path staging = Files.createTempFile(dir, "settings-", ".tmp");
        try {
            Files.writeString(staging, JSON.toJson(new Settings(entry.name, options)));
            // Writing to a temp file and renaming replaces settings.json in one step, so readers
            // see either the old or the new settings.
            Files.move(staging, dir.resolve("settings.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(staging);
        }
        // Only settings.json changes; the mesh and texture files stay as imported. If previous is
        // no longer in the list, the list is unchanged.
        entries = entries.stream().map(e -> e == previous ? entry : e).toList();
        return entry;
    }

    static void remove(Entry entry) throws IOException {
        // The folder is renamed rather than deleted; the .removed- prefix keeps load from picking
        // it up again.
        Files.move(directory().resolve(entry.id), directory().resolve(".removed-" + entry.id), StandardCopyOption.ATOMIC_MOVE);
        entries = entries.stream().filter(candidate -> candidate != entry).toList();
    }

    static TrafficVehicle select(TrafficVehicle builtIn, double random) {
        if (entries.isEmpty()) {return builtIn;}
        double sum = 0;
        for (Entry entry : entries) {sum += entry.options.weight;}
        // Totals under 100 are padded to 100 and the remainder goes to the built-in vehicle.
        // Example: weights 10 and 30 with random 0.05 give ticket 5 and the first entry; 0.3 gives
        // 30, then 20, then -10 and the second; 0.5 gives 50 and falls through to builtIn. With a
        // total of 100 or more and random below 1, a custom vehicle is always chosen.
        double ticket = random * Math.max(100, sum);
        for (Entry entry : entries) {
            ticket -= entry.options.weight;
            if (ticket < 0) {return entry.vehicle;}
        }
        return builtIn;
    }

    private static Entry compile(String id, String name, Options options, CustomVehicleMesh.Source source) {
        // Degrees become radians; the vector holds roll, yaw, pitch, so x is roll about X, y is
        // yaw about Y and z is pitch about Z.
        Vector3f angle = new Vector3f(options.roll, options.yaw, options.pitch).mul((float) (Math.PI / 180));
        // JOML appends each step on the right, so a vertex is scaled first, then rolled, pitched
        // and yawed, and finally moved by the offsets.
        Matrix4f frame = new Matrix4f().translation(options.along, options.up, options.side)
                .rotateY(angle.y).rotateZ(angle.z).rotateX(angle.x).scale(options.scale);
        // Cloned so the source mesh stays untouched for recompiles.
        float[] mesh = source.mesh().clone();
        Vector3f vertex = new Vector3f();
        // Each vertex takes 8 floats, with position at 0 to 2 and normal at 5 to 7; the two in
        // between are left as they are.
        for (int i = 0; i < mesh.length; i += 8) {
            frame.transformPosition(vertex.set(mesh[i], mesh[i + 1], mesh[i + 2]));
            mesh[i] = vertex.x;
            mesh[i + 1] = vertex.y;
            mesh[i + 2] = vertex.z;
            // Directions skip the translation and are renormalised because scaling changes their
            // length.
            frame.transformDirection(vertex.set(mesh[i + 5], mesh[i + 6], mesh[i + 7])).normalize();
            mesh[i + 5] = vertex.x;
            mesh[i + 6] = vertex.y;
            mesh[i + 7] = vertex.z;
        }
        double[] box = CustomVehicleMesh.bounds(mesh);
        // Bounds are read as min x, y, z then max x, y, z. Length is twice the farthest x extent,
        // so the model is treated as centred: x from -1.5 to 2 gives 4. The limits are the trailer
        // length, half width 4.5 and vertical span 12.
        double length = 2 * Math.max(Math.abs(box[0]), Math.abs(box[3]));
        double halfWidth = Math.max(Math.abs(box[2]), Math.abs(box[5]));
        if (length > TrafficVehicle.Shape.TRAILER.length || halfWidth > 4.5 || box[4] - box[1] > 12) {
            throw new IllegalArgumentException("模型超出车流尺寸。请调整偏移、缩放或朝向");
        }
        // Stored lamps win; a null lamp is placed from the bounds.
        VehicleRenderer.Lights lights = new VehicleRenderer.Lights(
                options.front == null ? light(box, options.type, true) : options.front,
                options.rear == null ? light(box, options.type, false) : options.rear);
        // Height is the top of the box, not its span.
        Model model = new Model(mesh, source.texture(), lights, new double[][]{box}, length, halfWidth, box[4]);
        return new Entry(id, name, options, source, TrafficVehicle.custom("custom_" + id, options.type, color(source.texture()), model));
    }

    private static VehicleRenderer.Socket light(double[] box, TrafficVehicle.Shape type, boolean front) {
        // Maps each shape to a key in the bundled lamp data, whose sizes the placed lamp borrows.
        String model = switch (type) {
            case CAR -> "santana";
            case VAN -> "box_o";
            case BUS -> "bus";
            case TRUCK -> "goods_o";
            case TRACTOR -> "truck";
            case TRAILER -> "container";
            case AIRPORT_TUG -> "ripley";
            case FORKLIFT -> "forklift";
        };
        VehicleRenderer.Lights set = BundledLights.DATA.get(model);
        VehicleRenderer.Socket template = set == null ? null : front ? set.front() : set.rear();
        // The lamp sits 0.02 outside the front or back face, 37% up the box, spread by 0.38 of the
        // full width. Example: a box from y 0 to 2 and z -1 to 1 gives height 0.74 and spread
        // 0.76. Width and height come from the bundled lamp, or 0.4 and 0.15 when it is missing.
        return new VehicleRenderer.Socket((float) (front ? box[3] + 0.02 : box[0] - 0.02),
                (float) (box[1] + (box[4] - box[1]) * 0.37),
                (float) ((box[5] - box[2]) * 0.38),
                template == null ? 0.4F : template.width(),
                template == null ? 0.15F : template.height());
    }

    private static final class BundledLights {
        /**
         * Held in a nested class so the JSON is read once, the first time light needs it.
         */
        static final Map<String, VehicleRenderer.Lights> DATA = load();

        private static Map<String, VehicleRenderer.Lights> load() {
            HashMap<String, VehicleRenderer.Lights> result = new HashMap<>();
            try (InputStream input = LampRenderer.bundled("vehicles/lights.json");
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    JsonObject pair = entry.getValue().getAsJsonObject();
                    result.put(entry.getKey(), new VehicleRenderer.Lights(VehicleRenderer.socket(pair, "front"), VehicleRenderer.socket(pair, "rear")));
                }
            } catch (IOException | RuntimeException ex) {
                TrafficClient.LOG.warn("Could not read standard headlight sizes", ex);
            }
            return Map.copyOf(result);
        }
    }

    private static int color(BufferedImage image) {
        long r = 0;
        long g = 0;
        long b = 0;
        long count = 0;
        // Samples every second pixel in each direction and counts only pixels with alpha of at
        // least 128.
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                int pixel = image.getRGB(x, y);
                if ((pixel >>> 24) >= 128) {
                    r += (pixel >> 16) & 255;
                    g += (pixel >> 8) & 255;
                    b += pixel & 255;
                    count++;
                }
            }
        }
        // Averages the counted pixels: (200,100,0) and (100,50,20) give (150,75,10); a fully
        // transparent texture gets a fixed fallback colour.
        return count == 0 ? 0xa9bdc5 : (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
    }
}
