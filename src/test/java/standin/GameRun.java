package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-in game in a child JVM on typed commands and reads what it printed. */
final class GameRun {
    /**
     * Groups: 1 the second number after "at" (eye y), 2 the vertex count, 3 the bracketed
     * per-texture list, 5 the lit pixels, null when the line says "no GL".
     */
    static final Pattern FRAME = Pattern.compile("\\[frame\\] \\d+ at [-\\d.]+ ([-\\d.]+) .*?; (\\d+) vertices \\[(.*)\\]; (no GL|(\\d+) px)");

    private GameRun() {
    }

    /** Runs the launcher with the named mods on the commands (one a line) and returns its output (stdout and stderr). */
    static String run(Path game, String mods, List<String> commands) throws Exception {
        Files.createDirectories(game);
        Path script = Files.write(game.resolve("commands.txt"), commands);
        Path log = game.resolve("out.txt");
        // Same JVM and class path as the tests, so the child can load the test classes.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "standin.boot.Launcher", "--game-dir", game.toString(), "--mods", mods,
                script.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean done = process.waitFor(4, TimeUnit.MINUTES);
        // On timeout the child is killed. The assert below then fails with whatever it printed.
        if (!done) process.destroyForcibly();
        String out = Files.readString(log, StandardCharsets.UTF_8);
        // done is checked first because exitValue throws while the process is still running.
        assertTrue(done && process.exitValue() == 0, out);
        return out;
    }

    /** A 7 m two-point road along x at the given z, from x -300.5 to 300.5. */
    static void road(Path game, String world, String options, double z) throws Exception {
        Path dir = Files.createDirectories(game.resolve("config/priteno-traffic"));
        // The file is named after the world, as the launcher looks for
        // config/priteno-traffic/<world>.json.
        Files.writeString(dir.resolve(world + ".json"), "{\"format\":\"priteno-traffic\",\"version\":1,\"world\":\"" + world
                + "\",\"dimension\":\"minecraft:overworld\",\"routes\":[{\"id\":\"main\",\"width\":7,\"speed_kmh\":40," + options
                + ",\"points\":[[-300.5,63," + z + "],[300.5,63," + z + "]]}]}");
    }

    static List<Matcher> frames(String out) {
        List<Matcher> frames = new ArrayList<>();
        for (String line : out.split("\n")) {
            Matcher m = FRAME.matcher(line);
            // find, not matches: FRAME has no anchors, so text before "[frame]" on the line is
            // allowed.
            if (m.find()) frames.add(m);
        }
        return frames;
    }

    static int vertices(Matcher frame, String texture) {
        int sum = 0;
        // Sums every entry whose key starts with the prefix. For example
        // "[priteno_traffic:vehicles/a]=120" and "[priteno_traffic:vehicles/b]=40" give 160.
        for (Matcher m = Pattern.compile("\\[" + Pattern.quote(texture) + "[^\\]]*\\]=(\\d+)").matcher(frame.group(3)); m.find(); ) {
            sum += Integer.parseInt(m.group(1));
        }
        return sum;
    }

    /** Pixels lit over the sky in a frame with GL; -1 without GL. */
    static int lit(Matcher frame) {
        return frame.group(5) == null ? -1 : Integer.parseInt(frame.group(5));
    }
}
