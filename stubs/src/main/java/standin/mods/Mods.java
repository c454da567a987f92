// Host side of the optional mods' stand-ins (DH, Voxy, Iris, Valkyrien Skies): their part of each frame and their commands, only when loaded.
package standin.mods;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.joml.Matrix4f;

public final class Mods {
    private Mods() {
    }

    private static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /** Called once GL is up (or known absent), before the mod's entrypoints run. */
    public static void init(boolean gl) {
        if (loaded("distanthorizons")) Dh.init(gl);
    }

    /** Whether a frame can have a shadow pass: only while Iris renders with a shader pack. */
    public static boolean shadowPasses() {
        return loaded("iris") && Iris.packInUse();
    }

    /** Before the world render events: the shader mod captures the frame's matrices and whether this is its shadow pass. */
    public static void beginFrame(class_310 client, Matrix4f projection, Matrix4f view, boolean shadow) {
        if (loaded("iris")) Iris.beginFrame(projection, view, loaded("distanthorizons") ? Dh.projection(client) : projection, shadow);
    }

    /** After START, with the terrain: the LOD renderers draw their terrain (needs GL). */
    public static void renderLods(class_310 client, Matrix4f projection, Matrix4f view, class_243 eye, int framebuffer, boolean shadow, boolean gl) {
        if (!gl) return;
        if (loaded("distanthorizons")) Dh.render(client, projection, view, eye.field_1351, shadow);
        if (loaded("voxy")) Voxy.render(client, view, eye, framebuffer);
    }

    public static void endFrame() {
        if (loaded("iris")) Iris.endFrame();
    }

    /** The optional mods' commands; false when the command is none of theirs. */
    public static boolean command(class_310 client, String[] a) {
        switch (a[0]) {
            case "dh" -> {
                require("distanthorizons", "Distant Horizons");
                Dh.command(a);
            }
            case "dhcolumn" -> {
                require("distanthorizons", "Distant Horizons");
                Dh.column(world(client), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            }
            case "voxy" -> {
                require("voxy", "Voxy");
                Voxy.command(a);
            }
            case "iris" -> {
                require("iris", "Iris");
                Iris.command(a);
            }
            case "ship" -> {
                require("valkyrienskies", "Valkyrien Skies");
                Ships.command(world(client), a);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void require(String id, String name) {
        if (!loaded(id)) throw new IllegalStateException(name + " is not loaded (start the host with --mods ..." + id + ")");
    }

    private static class_1937 world(class_310 client) {
        if (client.method_1576() == null) throw new IllegalStateException("no world open");
        return client.method_1576().method_30002();
    }
}
