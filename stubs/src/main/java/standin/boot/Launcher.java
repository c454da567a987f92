// Stand-in for the Fabric loader's launcher (Knot): reads fabric.mod.json, sets up Mixin, starts standin.Host in its class loader.
package standin.boot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    static final List<String> ALWAYS_LOADED = List.of("minecraft", "java", "fabricloader", "fabric-api", "fabric");

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of(System.getProperty("standin.gameDir", "run"));
        String optional = System.getProperty("standin.mods", "modmenu");
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mods") && i + 1 < args.length) optional = args[++i];
            else if (args[i].equals("--game-dir") && i + 1 < args.length) gameDir = Path.of(args[++i]);
            else rest.add(args[i]);
        }
        Set<String> mods = new LinkedHashSet<>(ALWAYS_LOADED);
        // Ids given here count as loaded even with no fabric.mod.json behind them, whereas Fabric
        // loader lists only the mods whose metadata it finds.
        for (String id : optional.split(",")) if (!id.isBlank()) mods.add(id.trim());
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        List<String> mixinConfigs = new ArrayList<>();
        readModJsons(mods, entrypoints, mixinConfigs);

        GameClassLoader.hideAllBut(mods);
        ClassLoader loader = start(mixinConfigs);
        Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader", true, loader);
        Object instance = fabricLoader.getMethod("getInstance").invoke(null);
        fabricLoader.getMethod("setGameDir", Path.class).invoke(instance, gameDir);
        fabricLoader.getMethod("setLoadedMods", Collection.class).invoke(instance, mods);
        fabricLoader.getMethod("setEntrypoints", Map.class).invoke(instance, entrypoints);
        Method run = Class.forName("standin.Host", true, loader).getMethod("run", String[].class);
        try {
            run.invoke(null, (Object) rest.toArray(String[]::new));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Sets up Mixin with every config and returns the game class loader, with the environment in its DEFAULT phase. */
    public static ClassLoader start(List<String> mixinConfigs) throws ReflectiveOperationException {
        GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader());
        HostMixinService.gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        // The side is always CLIENT, while Knot sets it from the environment it was launched for,
        // client or dedicated server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return loader;
    }

    /**
     * Only id, entrypoints and mixins are read, and a repeated id is silently merged into the set;
     * unlike Fabric loader, nothing checks depends, versions, duplicate ids or nested jars before
     * the game starts.
     */
    static void readModJsons(Set<String> mods, Map<String, List<String>> entrypoints, List<String> mixinConfigs) throws IOException {
        Enumeration<URL> urls = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            JsonObject json;
            try (InputStreamReader in = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            mods.add(json.get("id").getAsString());
            JsonObject points = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            for (String key : points.keySet()) {
                for (JsonElement entry : points.getAsJsonArray(key)) {
                    // An object entry gives only its value and its adapter key is ignored, where
                    // Fabric loader hands the value to the named language adapter.
                    String value = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
            if (json.has("mixins")) {
                for (JsonElement entry : json.getAsJsonArray("mixins")) {
                    JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
                    if (object != null && object.has("environment") && object.get("environment").getAsString().equals("server")) continue;
                    mixinConfigs.add(object != null ? object.get("config").getAsString() : entry.getAsString());
                }
            }
        }
    }
}
