// Stand-in for the Fabric loader's FabricLoader: game and config dirs, loaded mods and entrypoints, set by the launcher.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run").toAbsolutePath().normalize();
    private final Set<String> mods = new LinkedHashSet<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            Object instance = instances.computeIfAbsent(name, FabricLoader::create);
            result.add(type.cast(instance));
        }
        return result;
    }

    /**
     * Only a no-argument constructor is tried, and failures become IllegalStateException; Fabric's
     * default adapter also accepts Class::field and Class::method values and throws
     * EntrypointException.
     */
    private static Object create(String name) {
        try {
            return Class.forName(name, true, FabricLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + name, e);
        }
    }

    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public void setLoadedMods(Collection<String> ids) {
        mods.clear();
        mods.addAll(ids);
    }

    public synchronized void setEntrypoints(Map<String, List<String>> map) {
        entrypoints.clear();
        entrypoints.putAll(map);
        instances.clear();
    }
}
