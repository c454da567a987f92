// Stand-in for Minecraft 1.20.1's ServerWorld (intermediary net.minecraft.class_3218): the server side of the shared block store.
package net.minecraft;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Ticking only advances the two time counters and the entities, far less than the game's server
 * world does; save writes each entity's NBT as one text line.
 */
public class class_3218 extends class_1937 {
    private final class_1132 server;
    private final long seed;
    public final class_5819 field_9229 = class_5819.method_43047();
    private final class_1282.Sources damageSources = new class_1282.Sources();

    public class_3218(class_1132 server, Store store, long seed) {
        super(store);
        this.server = server;
        this.seed = seed;
    }

    public class_1132 method_8503() {
        return server;
    }

    public long method_8412() {
        return seed;
    }

    public class_1282.Sources method_48963() {
        return damageSources;
    }

    public void tick() {
        store.time++;
        store.dayTime++;
        tickEntities();
    }

    public int save(Path file) throws IOException {
        int count = 0;
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file)) {
            for (class_1297 e : entities) {
                class_2487 nbt = new class_2487();
                if (e.method_5662(nbt)) {
                    out.write(nbt + "\n");
                    count++;
                }
            }
        }
        return count;
    }
}
