package priteno.traffic;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class LoaderAccess {
    static Path configDir() { return FabricLoader.getInstance().getConfigDir(); }
    static Path gameDir() { return FabricLoader.getInstance().getGameDir(); }
    /** Select the far renderer from the loaded LOD mods. */
    static LodBackend backend() { FabricLoader loader = FabricLoader.getInstance(); return LodBackend.select(loader.isModLoaded("distanthorizons"), loader.isModLoaded("voxy")); }
    public static boolean useDh() { return backend() == LodBackend.DH; }
    public static boolean useVoxy() { return backend() == LodBackend.VOXY; }
    /** Detect Iris without requiring a compile dependency or loading its classes when absent. */
    static boolean irisLoaded() { return FabricLoader.getInstance().isModLoaded("iris"); }
}
