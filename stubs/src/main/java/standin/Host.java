// Stand-in for the game's main loop: creates the client, loads translations, runs the `client` entrypoints, then the
// typed commands (standard input, or a file named on the command line), each printing what it did.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import standin.mods.Mods;

public final class Host {
    static class_310 client;
    private static long nextTick;

    private Host() {
    }

    public static void run(String[] args) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        client = new class_310(loader.getGameDir());
        System.out.println("game dir " + loader.getGameDir() + ", translations from " + Lang.load());
        Frames.init(client);
        Mods.init(Frames.hasGl());
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
            System.out.println("client entrypoint " + entrypoint.getClass().getName() + " run");
        }
        for (class_304 binding : KeyBindingHelper.registered()) {
            System.out.println("key binding " + binding.method_1431() + " on key code " + binding.boundKey().method_1444()
                    + " (" + binding.method_1423() + ")");
        }
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    if (!command(line)) break;
                } catch (Throwable e) {
                    System.out.println("error: " + line + ": " + e);
                    e.printStackTrace();
                }
                System.out.flush();
            }
        }
    }

    private static boolean command(String line) throws Exception {
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).strip();
        switch (a[0]) {
            case "world" -> world(rest);
            case "tp" -> tp(a);
            case "gamemode" -> {
                class_1657.GameMode mode = class_1657.GameMode.valueOf(a[1].toUpperCase(Locale.ROOT));
                serverPlayer().setGameMode(mode);
                System.out.println("game mode " + mode.name().toLowerCase(Locale.ROOT));
            }
            case "setblock" -> {
                class_2680 state = block(a[4]);
                boolean changed = world().setBlockState(pos(a, 1), state);
                System.out.println("block at " + a[1] + " " + a[2] + " " + a[3] + " " + (changed ? "set to " : "already ") + a[4]);
            }
            case "fill" -> fill(a);
            case "time" -> {
                world().store.dayTime = Long.parseLong(a[1]);
                System.out.println("day time " + world().store.dayTime);
            }
            // Only villagers can be spawned, and with no NBT or rotation arguments, unlike the
            // vanilla summon command.
            case "spawn" -> spawn(a);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                System.out.println("ticked " + n + (client.field_1687 == null ? "" : ", game time " + client.field_1687.method_8510()));
            }
            case "frame" -> {
                boolean shadow = a.length > 1 && a[1].equals("shadow");
                if (shadow && !Mods.shadowPasses()) throw new IllegalStateException("no shadow pass without Iris and a shader pack in use");
                int n = a.length > (shadow ? 2 : 1) ? Integer.parseInt(a[shadow ? 2 : 1]) : 1;
                for (int i = 0; i < n; i++) Gui.frame(shadow);
                System.out.println("drew " + n + (shadow ? " shadow pass(es)" : " frame(s)") + ", screen " + Gui.name(client.field_1755));
            }
            case "key", "type", "click", "drag", "scroll", "drop" -> {
                Gui.input(a[0], rest, a);
                tick();
                Gui.reportScreen();
            }
            case "screen" -> Gui.list();
            case "shot" -> Gui.shot(Path.of(rest).toAbsolutePath());
            case "inventory" -> inventory();
            case "save" -> save();
            case "reload" -> {
                Frames.reload(client);
                System.out.println("resources reloaded");
            }
            case "modmenu" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    client.method_1507(api.getModConfigScreenFactory().create(client.field_1755));
                }
                Gui.reportScreen();
            }
            case "quit" -> {
                if (client.method_1576() != null) save();
                System.out.println("quit");
                return false;
            }
            default -> {
                if (!Mods.command(client, a)) System.out.println("error: unknown command " + a[0]);
            }
        }
        return true;
    }

    /** One client tick at 20 per second: screen tick, tasks, worlds, the integrated server, END_CLIENT_TICK, sounds. */
    static void tick() {
        long now = System.nanoTime();
        if (nextTick > now) {
            try {
                Thread.sleep((nextTick - now) / 1_000_000, (int) ((nextTick - now) % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(now, nextTick) + 50_000_000L;
        client.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.soundManager.tick();
    }

    private static void world(String name) throws IOException {
        if (name.isEmpty() || !name.matches("[^/\\\\:]+")) throw new IllegalArgumentException("world NAME");
        client.method_1507(null);
        if (client.method_1576() != null) {
            save();
            client.closeWorld();
            tick();
        }
        Path dir = client.runDirectory.resolve("saves").resolve(name);
        class_2487 level = read(dir.resolve("level.dat"));
        class_1132 server = client.openWorld(name, level.method_10545("RandomSeed") ? level.getLong("RandomSeed") : name.hashCode());
        server.method_30002().store.time = level.getLong("Time");
        server.method_30002().store.dayTime = level.getLong("DayTime");
        class_3222 player = serverPlayer();
        readPlayer(player, read(playerFile(server, player)));
        // Entities are read from one entities.dat list in the save folder, and only villager
        // entries are restored. The game stores entities in region files under an entities folder.
        class_2499 entities = read(dir.resolve("entities.dat")).method_10554("Entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            class_2487 nbt = entities.method_10602(i);
            if (!nbt.method_10558("id").equals(class_1299.field_6077.id)) continue;
            class_1297 entity = class_1299.field_6077.method_5883(server.method_30002());
            String[] p = nbt.method_10558("Pos").split(",");
            entity.teleport(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), 0, 0);
            for (class_2520 tag : nbt.method_10554("Tags", 8)) entity.method_5780(tag.asString());
            server.method_30002().method_8649(entity);
        }
        if (level.isEmpty()) save(false);
        System.out.println("world " + name + (level.isEmpty() ? " created" : " opened") + " at " + dir + ", player at "
                + where(client.field_1724) + (entities.isEmpty() ? "" : ", " + entities.size() + " entities loaded"));
    }

    private static void tp(String[] a) {
        class_3222 player = serverPlayer();
        double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
        float yaw = a.length > 5 ? Float.parseFloat(a[4]) : player.getYaw();
        float pitch = a.length > 5 ? Float.parseFloat(a[5]) : player.getPitch();
        player.field_13987.method_14363(x, y, z, yaw, pitch);
        client.loadChunks();
        client.field_1765 = client.raycast(client.field_1724.method_7337() ? 5.0 : 4.5);
        System.out.println("player at " + where(client.field_1724) + ", looking at " + Gui.target());
    }

    private static void fill(String[] a) {
        class_2680 state = block(a[7]);
        class_2338 from = pos(a, 1), to = pos(a, 4);
        int count = 0;
        for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++)
            for (int y = Math.min(from.method_10264(), to.method_10264()); y <= Math.max(from.method_10264(), to.method_10264()); y++)
                for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++)
                    if (world().setBlockState(new class_2338(x, y, z), state)) count++;
        System.out.println("filled " + count + " block(s) with " + a[7]);
    }

    private static void spawn(String[] a) {
        if (!a[1].equals("villager")) throw new IllegalArgumentException("only villagers can be spawned");
        class_3218 world = world();
        class_1297 entity = class_1299.field_6077.method_5883(world);
        entity.teleport(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), 0, 0);
        world.method_8649(entity);
        System.out.println("spawned villager " + entity.method_5667() + " at " + where(entity));
    }

    private static void inventory() {
        class_1661 inventory = serverPlayer().method_31548();
        int shown = 0;
        for (int i = 0; i < inventory.main.length; i++) {
            class_1799 stack = inventory.main[i];
            if (stack == null || stack.method_7960()) continue;
            class_2487 nbt = stack.getNbt();
            String title = nbt != null && nbt.method_10545("title") ? " \"" + nbt.method_10558("title") + "\" by "
                    + nbt.method_10558("author") + ", " + nbt.method_10554("pages", 8).size() + " pages" : "";
            System.out.println("slot " + i + ": " + stack.count + " " + stack.item + title);
            shown++;
        }
        System.out.println("inventory: " + shown + " stack(s)");
    }

    private static void save() throws IOException {
        save(true);
    }

    private static void save(boolean report) throws IOException {
        class_1132 server = client.method_1576();
        if (server == null) throw new IllegalStateException("no world open");
        class_2487 level = new class_2487();
        // The keys are written at the top level of level.dat. The game nests them inside a Data
        // compound, so files from either side are not interchangeable.
        level.method_10582("LevelName", server.name);
        level.putLong("RandomSeed", server.method_30002().method_8412());
        level.putLong("Time", server.method_30002().store.time);
        level.putLong("DayTime", server.method_30002().store.dayTime);
        write(server.saveDir.resolve("level.dat"), level);
        class_2499 entities = new class_2499();
        for (class_1297 entity : server.method_30002().entities) {
            class_2487 nbt = new class_2487();
            if (entity.method_5662(nbt)) entities.add(nbt);
        }
        class_2487 chunk = new class_2487();
        chunk.method_10566("Entities", entities);
        write(server.saveDir.resolve("entities.dat"), chunk);
        for (class_3222 player : server.method_3760().players) write(playerFile(server, player), writePlayer(player));
        if (report) System.out.println("saved world " + server.name + ": " + entities.size() + " entities, "
                + server.method_3760().players.size() + " player(s)");
    }

    private static class_2487 read(Path file) throws IOException {
        if (!Files.exists(file)) return new class_2487();
        try (InputStream in = Files.newInputStream(file)) {
            return class_2507.readCompressed(in);
        }
    }

    private static void write(Path file, class_2487 nbt) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            class_2507.writeCompressed(nbt, out);
        }
    }

    private static Path playerFile(class_1132 server, class_1657 player) {
        return server.saveDir.resolve("playerdata").resolve(player.method_5667() + ".dat");
    }

    private static class_2487 writePlayer(class_1657 player) {
        class_2487 nbt = new class_2487();
        class_2499 tags = new class_2499();
        for (String tag : player.method_5752()) tags.add(class_2519.method_23256(tag));
        nbt.method_10566("Tags", tags);
        class_2499 items = new class_2499();
        class_1799[] main = player.method_31548().main;
        for (int i = 0; i < main.length; i++) {
            if (main[i] == null || main[i].method_7960()) continue;
            class_2487 item = new class_2487();
            item.putByte("Slot", (byte) i);
            item.method_10582("id", main[i].item.id);
            item.putByte("Count", (byte) main[i].count);
            if (main[i].getNbt() != null) item.method_10566("tag", main[i].getNbt());
            items.add(item);
        }
        nbt.method_10566("Inventory", items);
        // Game mode is stored by enum name. The game stores playerGameType as an integer.
        nbt.method_10582("GameMode", player.gameMode.name());
        // Position and rotation are packed into one comma-separated string. The game stores Pos as
        // a list of three doubles and Rotation as a separate list of two floats.
        nbt.method_10582("Pos", player.method_23317() + "," + player.method_23318() + "," + player.method_23321() + ","
                + player.getYaw() + "," + player.getPitch());
        return nbt;
    }

    private static void readPlayer(class_3222 player, class_2487 nbt) {
        for (class_2520 tag : nbt.method_10554("Tags", 8)) player.method_5780(tag.asString());
        class_2499 items = nbt.method_10554("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            class_2487 item = items.method_10602(i);
            class_1799 stack = new class_1799(new class_1792(item.method_10558("id")), item.method_10571("Count"));
            if (item.method_10545("tag")) {
                class_2487 tag = item.method_10562("tag");
                class_2487 target = stack.method_7948();
                for (String key : tag.getKeys()) target.method_10566(key, tag.get(key));
            }
            player.method_31548().main[item.method_10571("Slot")] = stack;
        }
        if (nbt.method_10545("GameMode")) player.setGameMode(class_1657.GameMode.valueOf(nbt.method_10558("GameMode")));
        if (nbt.method_10545("Pos")) {
            String[] p = nbt.method_10558("Pos").split(",");
            player.field_13987.method_14363(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Float.parseFloat(p[3]), Float.parseFloat(p[4]));
            client.loadChunks();
        }
    }

    static class_3222 serverPlayer() {
        if (client.method_1576() == null) throw new IllegalStateException("no world open");
        return client.method_1576().method_3760().players.get(0);
    }

    private static class_3218 world() {
        if (client.method_1576() == null) throw new IllegalStateException("no world open");
        return client.method_1576().method_30002();
    }

    private static class_2338 pos(String[] a, int at) {
        return new class_2338(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    private static class_2680 block(String name) {
        class_2960 id = class_2960.method_12829(name.contains(":") ? name : "minecraft:" + name);
        if (!class_7923.field_41175.containsId(id)) throw new IllegalArgumentException("unknown block " + name);
        return class_7923.field_41175.method_10223(id).method_9564();
    }

    static String where(class_1297 e) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f (yaw %.1f, pitch %.1f)", e.method_23317(), e.method_23318(),
                e.method_23321(), e.getYaw(), e.getPitch());
    }
}
