// Stand-in for the game's language manager: reads every assets/*/lang/en_us.json on the class path into the text table.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.class_2588;

final class Lang {
    private static final Pattern FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private Lang() {
    }

    /** Returns the lang files read, in class path order ("minecraft" first so mods may override it). */
    static List<String> load() throws IOException {
        // Only en_us files are read, whatever language is selected; the game itself loads them
        // from its resource packs rather than from the class path, and lays the selected language
        // over en_us.
        TreeSet<String> names = new TreeSet<>((a, b) -> a.contains("/minecraft/") != b.contains("/minecraft/")
                ? (a.contains("/minecraft/") ? -1 : 1) : a.compareTo(b));
        List<String> sources = new ArrayList<>();
        Enumeration<URL> roots = Lang.class.getClassLoader().getResources("assets");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (!root.getProtocol().equals("file")) continue;
            try {
                addDir(Path.of(root.toURI()).getParent(), names);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) addDir(path, names);
            else if (entry.endsWith(".jar") && Files.isRegularFile(path)) addJar(path, names);
        }
        for (String name : names) {
            for (Enumeration<URL> all = Lang.class.getClassLoader().getResources(name); all.hasMoreElements(); ) {
                try (InputStream in = all.nextElement().openStream()) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        // Each value goes in as written, where the game's own loader rewrites %d
                        // and %f style arguments to %s before storing them.
                        class_2588.TRANSLATIONS.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            sources.add(name);
        }
        return sources;
    }

    private static void addDir(Path root, TreeSet<String> names) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> files = Files.walk(assets, 3)) {
            files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(n -> FILE.matcher(n).matches()).forEach(names::add);
        }
    }

    private static void addJar(Path jar, TreeSet<String> names) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            zip.stream().map(ZipEntry::getName).filter(n -> FILE.matcher(n).matches()).forEach(names::add);
        }
    }
}
