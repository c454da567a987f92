/*
 * Draws terrain as 64×64-pixel tiles whose block spacing doubles as the view zooms out, filling
 * pixels from loaded chunks or saved map data within a time budget shared by one call. An
 * access-ordered cache of up to 360 tiles is cleared whenever the world object changes. Surface
 * tiles at step 8 or finer are also read from and written to compressed files on one background
 * thread. Each draw handles the tiles nearest the view centre first, uploads at most four
 * textures, draws each tile or a coarser ancestor, then evicts the least recently used tiles.
 */
package priteno.traffic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

final class CityTerrain {
    private static final int PIXELS = 64, LIMIT = 360;
    /**
     * A single daemon thread runs every cache read and write in order, off the render thread.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Priteno map cache");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cache files carrying a different value here are ignored on read.
     */
    private static final int CACHE_FORMAT = 2;

    /**
     * x and z count tiles of PIXELS*step blocks. slice is null for the surface map, or a fixed y
     * level otherwise.
     */
    private record Key(int x, int z, int step, Integer slice) {
    }

    private record Chunk(int x, int z) {
    }

    /**
     * Pixels use the row-major index z*PIXELS + x. waiting starts full, and a bit clears once its
     * pixel is resolved. style -1 means no texture has been uploaded yet, and stored prevents a
     * second disk write.
     */
    private static final class Tile {
        final short[] elevations = new short[PIXELS * PIXELS];
        final int[] colors = new int[PIXELS * PIXELS];
        final byte[] lights = new byte[PIXELS * PIXELS];
        final BitSet waiting = new BitSet(PIXELS * PIXELS);
        {
            waiting.set(0, PIXELS * PIXELS);
        }
        class_2960 image;
        int style = -1;
        boolean dirty;
        boolean readStarted;
        boolean stored;
        boolean hasSurface;
        CompletableFuture<Data> loaded;
    }

    private record Data(int[] colors, short[] elevations, byte[] lights) {
    }

    /**
     * Access order makes iteration start at the least recently used tile, which the eviction loop
     * in draw relies on.
     */
    private final LinkedHashMap<Key, Tile> cache = new LinkedHashMap<>(64, 0.75F, true);
    private final class_2338.class_2339 position = new class_2338.class_2339();
    private Object world;

    void reset(class_310 game) {
        cache.values().forEach(tile -> {
            if (tile.image != null) {
                game.method_1531().method_4615(tile.image);
            }
        });
        cache.clear();
        world = null;
    }

    void draw(class_332 g, class_310 game, SavedMap saved, NavigationMap.View view, boolean satellite) {
        draw(g, game, saved, view, satellite, null);
    }

    void draw(class_332 g, class_310 game, SavedMap saved, NavigationMap.View view, boolean satellite, Integer slice) {
        // Tiles belong to one world, compared by identity.
        if (game.field_1687 != world) {
            reset(game);
            world = game.field_1687;
        }
        // step becomes the smallest power of two, at most 512, with step*zoom of at least 0.58.
        // Zoom 0.1 gives step 8 (0.8), so each tile spans 512 blocks.
        int step = 1;
        while (step * view.zoom() < 0.58D && step < 512) {
            step *= 2;
        }
        int tileSize = PIXELS * step;
        // floorDiv puts block -1 in tile -1, not tile 0.
        int firstX = Math.floorDiv((int) Math.floor(view.wx(view.left())), tileSize);
        int firstZ = Math.floorDiv((int) Math.floor(view.wz(view.top())), tileSize);
        int lastX = Math.floorDiv((int) Math.floor(view.wx(view.right())), tileSize);
        int lastZ = Math.floorDiv((int) Math.floor(view.wz(view.bottom())), tileSize);
        ArrayList<Key> keys = new ArrayList<>();
        for (int z = firstZ; z <= lastZ; z++) {
            for (int x = firstX; x <= lastX; x++) {
                keys.add(new Key(x, z, step, slice));
            }
        }
        keys.sort(Comparator.comparingDouble(key -> Math.hypot((key.x + 0.5D) * tileSize - view.cx(),
                (key.z + 0.5D) * tileSize - view.cz())));
        boolean night = TrafficClient.nightFactor(game.field_1687.method_8532()) > 0.45D;
        int style = (satellite ? 2 : 0) + (night ? 1 : 0);
        // About 3.2 ms is shared by all tiles; tiles reached after the deadline are still drawn
        // but not filled in this call.
        long deadline = System.nanoTime() + 3_200_000L;
        // Remembers each chunk lookup for this call, failed lookups included.
        Map<Chunk, Object> chunkCache = new HashMap<>();
        int uploads = 0;
        for (Key key : keys) {
            Tile tile = cache.computeIfAbsent(key, ignored -> new Tile());
            if (System.nanoTime() < deadline && !tile.waiting.isEmpty()) {
                if (prepare(saved, key, tile)) {
                    tile.dirty |= sample(game, saved, key, tile, deadline, chunkCache);
                }
                // Each tile is written at most once, and only when it is fully resolved, cacheable
                // and not already loaded from disk. A tile with no coloured pixel is marked as
                // stored without being written. The clones give the background writer its own
                // arrays.
                if (!tile.stored && tile.waiting.isEmpty() && saved != null && key.step <= 8 && key.slice == null) {
                    tile.stored = true;
                    if (tile.hasSurface) {
                        Data data = new Data(tile.colors.clone(), tile.elevations.clone(), tile.lights.clone());
                        DISK.submit(() -> store(saved, key, data));
                    }
                }
            }
            // Re-uploads on new samples or a style change, at most four per call; the remaining
            // tiles keep dirty set for a later call.
            if ((tile.dirty || tile.image != null && tile.style != style) && uploads < 4) {
                upload(game, tile, style);
                tile.dirty = false;
                uploads++;
            }
            int left = (int) Math.floor(view.sx((double) key.x * tileSize));
            int top = (int) Math.floor(view.sz((double) key.z * tileSize));
            int right = (int) Math.floor(view.sx((double) (key.x + 1) * tileSize));
            int bottom = (int) Math.floor(view.sz((double) (key.z + 1) * tileSize));
            if (right - left <= 0 || bottom - top <= 0) {
                continue;
            }
            if (tile.image == null) {
                preview(g, view, key, tileSize, style);
            } else {
                g.method_25293(tile.image, left, top, right - left, bottom - top, 0.0F, 0.0F, PIXELS, PIXELS, PIXELS, PIXELS);
            }
        }
        // Tiles touched in this call were just accessed, so older tiles are evicted first.
        while (cache.size() > LIMIT) {
            Iterator<Tile> iterator = cache.values().iterator();
            Tile unused = iterator.next();
            if (unused.image != null) {
                game.method_1531().method_4615(unused.image);
            }
            iterator.remove();
        }
    }

    /**
     * Returns whether the caller should sample live, which uncacheable tiles always do. The first
     * call starts a read and returns false, as does every call while the read runs. A miss returns
     * true, and because loaded is then null, later calls keep sampling. A hit copies the data in,
     * marks the tile stored and dirty, and clears waiting, so the tile is neither sampled nor
     * written again.
     */
    private static boolean prepare(SavedMap saved, Key key, Tile tile) {
        if (saved == null || key.step > 8 || key.slice != null) {
            return true;
        }
        if (!tile.readStarted) {
            tile.readStarted = true;
            tile.loaded = CompletableFuture.supplyAsync(() -> read(saved, key), DISK);
            return false;
        }
        if (tile.loaded == null) {
            return true;
        }
        if (!tile.loaded.isDone()) {
            return false;
        }
        Data data = tile.loaded.getNow(null);
        tile.loaded = null;
        if (data == null) {
            return true;
        }
        System.arraycopy(data.colors, 0, tile.colors, 0, tile.colors.length);
        System.arraycopy(data.elevations, 0, tile.elevations, 0, tile.elevations.length);
        System.arraycopy(data.lights, 0, tile.lights, 0, tile.lights.length);
        tile.stored = true;
        tile.dirty = true;
        tile.waiting.clear();
        return false;
    }

    /**
     * The stamp comes from the tile's origin block. A file with a different stamp or CACHE_FORMAT
     * is refused, and any failure returns null, which makes prepare sample live.
     */
    private static Data read(SavedMap saved, Key key) {
        try {
            Path file = saved.mapCache().resolve(fileName(key));
            if (!Files.isRegularFile(file)) {
                return null;
            }
            long stamp = saved.mapRegionStamp(key.x * PIXELS * key.step, key.z * PIXELS * key.step);
            try (DataInputStream raw = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                if (raw.readInt() != CACHE_FORMAT || raw.readLong() != stamp) {
                    return null;
                }
                // After the uncompressed header, one deflate stream holds an int colour, a short
                // elevation and a byte light for each pixel.
                try (DataInputStream in = new DataInputStream(new InflaterInputStream(raw))) {
                    int count = PIXELS * PIXELS;
                    int[] colors = new int[count];
                    short[] elevations = new short[count];
                    byte[] lights = new byte[count];
                    for (int index = 0; index < count; index++) {
                        colors[index] = in.readInt();
                        elevations[index] = in.readShort();
                        lights[index] = in.readByte();
                    }
                    return new Data(colors, elevations, lights);
                }
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Writes a temporary file in the same folder and then moves it over the final name, so read
     * never sees a partial file. The finally block removes the temporary file if the move did not
     * happen.
     */
    private static void store(SavedMap saved, Key key, Data data) {
        try {
            long stamp = saved.mapRegionStamp(key.x * PIXELS * key.step, key.z * PIXELS * key.step);
            Path folder = saved.mapCache();
            Files.createDirectories(folder);
            Path temporary = Files.createTempFile(folder, "tile-", ".tmp");
            try {
                try (DataOutputStream raw = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)));
                     DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(raw))) {
                    raw.writeInt(CACHE_FORMAT);
                    raw.writeLong(stamp);
                    for (int index = 0; index < data.colors.length; index++) {
                        out.writeInt(data.colors[index]);
                        out.writeShort(data.elevations[index]);
                        out.writeByte(data.lights[index]);
                    }
                }
                Files.move(temporary, folder.resolve(fileName(key)), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException ignored) {
            // Map caching is an optimization; losing one cache file is harmless.
        }
    }

    /**
     * slice is omitted because only surface tiles are stored.
     */
    private static String fileName(Key key) {
        return key.step + "_" + key.x + "_" + key.z + ".tile";
    }

    /**
     * Draws part of the nearest cached ancestor, at 2, 4 or 8 times the step, that has an image in
     * the current style. For key (5, -3) and divisor 2, the ancestor is (2, -2), part is 32 and
     * the source square starts at (32, 32). Nothing is drawn if no ancestor fits.
     */
    private void preview(class_332 g, NavigationMap.View view, Key key, int tileSize, int style) {
        for (int divisor = 2; divisor <= 8; divisor *= 2) {
            Key ancestor = new Key(Math.floorDiv(key.x, divisor), Math.floorDiv(key.z, divisor),
                    key.step * divisor, key.slice);
            Tile parent = cache.get(ancestor);
            if (parent == null || parent.image == null || parent.style != style) {
                continue;
            }
            int left = (int) Math.floor(view.sx((double) key.x * tileSize));
            int top = (int) Math.floor(view.sz((double) key.z * tileSize));
            int right = (int) Math.floor(view.sx((double) (key.x + 1) * tileSize));
            int bottom = (int) Math.floor(view.sz((double) (key.z + 1) * tileSize));
            int part = PIXELS / divisor;
            g.method_25293(parent.image, left, top, right - left, bottom - top,
                    Math.floorMod(key.x, divisor) * part, Math.floorMod(key.z, divisor) * part,
                    part, part, PIXELS, PIXELS);
            return;
        }
    }

    /**
     * Returns whether any newly resolved pixel has a non-zero colour. Pixels whose chunk has no
     * data stay waiting for a later call.
     */
    private boolean sample(class_310 game, SavedMap saved, Key key, Tile tile, long deadline, Map<Chunk, Object> chunks) {
        boolean changed = false;
        int tileSize = PIXELS * key.step;
        for (int index = tile.waiting.nextSetBit(0); index >= 0; index = tile.waiting.nextSetBit(index + 1)) {
            // The clock is read only on indexes that are multiples of 16.
            if ((index & 15) == 0 && System.nanoTime() > deadline) {
                break;
            }
            int x = key.x * tileSize + (index % PIXELS) * key.step;
            int z = key.z * tileSize + (index / PIXELS) * key.step;
            if (key.step >= 16 && saved != null && saved.extentReady()) {
                SavedMap.Sample known = saved.sample(x, z, key.step);
                if (known != null) {
                    x = known.x();
                    z = known.z();
                }
            }
            Chunk chunkKey = new Chunk(x >> 4, z >> 4);
            Object column = chunks.get(chunkKey);
            // The containsKey test stops a remembered null from being looked up again. A loaded
            // chunk is preferred; otherwise the saved map gives MISSING when its extent rules the
            // chunk out, or else its tile.
            if (column == null && !chunks.containsKey(chunkKey)) {
                column = WorldAccess.loaded(game.field_1687, chunkKey.x, chunkKey.z);
                if (column == null && saved != null) {
                    column = saved.extentReady() && !saved.mayContainChunk(chunkKey.x, chunkKey.z) ? SavedMap.MISSING
                            : saved.tile(x, z);
                }
                chunks.put(chunkKey, column);
            }
            if (key.slice != null && column instanceof class_2818 resident) {
                int y = key.slice;
                class_2680 state = resident.method_8320(position.method_10103(x, y, z));
                int color = MapSurface.color(state, game.field_1687, position);
                // A cross-section pixel with two open blocks above it shows its block colour, or a
                // fixed fallback if that is zero, and takes its light from y+1. Otherwise it gets
                // another fixed colour.
                boolean headroom = caveClear(resident, position.method_33098(y + 1))
                        && caveClear(resident, position.method_33098(y + 2));
                tile.colors[index] = headroom ? (color == 0 ? 0xff141922 : color) : 0xff26313c;
                tile.elevations[index] = (short) y;
                if (headroom) {
                    tile.lights[index] = (byte) game.field_1687.method_8314(class_1944.field_9282, position.method_33098(y + 1));
                }
            } else if (key.slice != null && column instanceof SavedMap.Tile savedTile) {
                if (savedTile != SavedMap.MISSING) {
                    tile.colors[index] = savedTile.sliceColor(x, key.slice, z);
                }
                tile.elevations[index] = key.slice.shortValue();
            } else if (column instanceof class_2818 resident) {
                // Walks down from the column's height until MapSurface gives a colour, stopping at
                // the minimum y. If no colour is found, the pixel is still resolved, with colour
                // 0.
                int y = resident.method_12005(class_2902.class_2903.field_13202, x & 15, z & 15);
                while (y >= game.field_1687.method_31607()) {
                    position.method_10103(x, y, z);
                    class_2680 state = resident.method_8320(position);
                    int color = MapSurface.color(state, game.field_1687, position);
                    if (color != 0) {
                        tile.colors[index] = color;
                        tile.elevations[index] = (short) y;
                        position.method_33098(y + 1);
                        tile.lights[index] = (byte) Math.max(state.method_26213(),
                                game.field_1687.method_8314(class_1944.field_9282, position));
                        break;
                    }
                    y--;
                }
            } else if (column instanceof SavedMap.Tile savedTile) {
                int target = savedTile.index(x, z);
                tile.colors[index] = savedTile.colors()[target];
                tile.elevations[index] = (short) savedTile.mapHeights()[target];
                tile.lights[index] = savedTile.lights()[target];
            } else {
                continue;
            }
            // Only skipped pixels stay waiting. Zero colours are resolved but do not count as a
            // change or a surface.
            tile.waiting.clear(index);
            changed |= tile.colors[index] != 0;
            tile.hasSurface |= tile.colors[index] != 0;
        }
        return changed;
    }

    private static boolean caveClear(class_2818 chunk, class_2338 position) {
        class_2680 state = chunk.method_8320(position);
        return state.method_26215() || WorldSurvey.classify(class_7923.field_41175.method_10221(
                state.method_26204()).method_12832(), false).clear();
    }

    /**
     * Recolours every pixel from the raw samples for the given style, creating and registering the
     * texture on first use.
     */
    private void upload(class_310 game, Tile tile, int style) {
        class_1043 texture;
        if (tile.image == null) {
            texture = new class_1043(new class_1011(PIXELS, PIXELS, true));
            tile.image = game.method_1531().method_4617("priteno_city_tile", texture);
        } else {
            texture = (class_1043) game.method_1531().method_4619(tile.image);
        }
        boolean satellite = (style & 2) != 0;
        boolean night = (style & 1) != 0;
        for (int index = 0; index < tile.colors.length; index++) {
            int source = tile.colors[index];
            if (source == 0) {
                texture.method_4525().method_4305(index % PIXELS, index / PIXELS, 0);
                continue;
            }
            // Samples hold red in bits 16-23. gray weights the channels 30/59/11, and a pixel
            // counts as water when blue exceeds red by more than 28 and green by more than 18.
            int red = source >>> 16 & 255;
            int green = source >>> 8 & 255;
            int blue = source & 255;
            int gray = (red * 30 + green * 59 + blue * 11) / 100;
            boolean water = blue > red + 28 && blue > green + 18;
            // The plain map uses a fixed water colour and a light gray for land raised by gray/4,
            // so gray 100 gives red 188. Satellite keeps 80 percent of each channel plus 20
            // percent gray.
            if (!satellite) {
                if (water) {
                    red = 0x73;
                    green = 0x9d;
                    blue = 0xbf;
                } else {
                    red = 0xa3 + gray / 4;
                    green = 0xa5 + gray / 4;
                    blue = 0xa4 + gray / 4;
                }
            } else {
                red = (red * 8 + gray * 2) / 10;
                green = (green * 8 + gray * 2) / 10;
                blue = (blue * 8 + gray * 2) / 10;
            }
            // Relief compares elevation with the pixel one row up, at 0.028 per block clamped to
            // -0.24..0.17, so +3 gives 1.084 and -20 gives 0.76. Row 0 and transparent neighbours
            // count as flat.
            int neighbor = index >= PIXELS && tile.colors[index - PIXELS] != 0
                    ? tile.elevations[index] - tile.elevations[index - PIXELS] : 0;
            double relief = 1 + Math.max(-0.24D, Math.min(0.17D, neighbor * 0.028D));
            double light = tile.lights[index] / 15.0D;
            // At night, brightness follows the stored light level (0..15) and a warm tint is
            // added. By day, channels are multiplied by 1.03, so red 188 on flat ground becomes
            // 196.
            double shade = night ? 0.32D + 0.60D * light : 1.03D;
            red = rgb(red * shade * relief + (night ? 36.0D * light : 3.0D));
            green = rgb(green * shade * relief + (night ? 26.0D * light : 4.0D));
            blue = rgb(blue * shade * relief + (night ? 14.0D + 15.0D * light : 5.0D));
            // Red goes to the low byte, the reverse of the sample layout.
            texture.method_4525().method_4305(index % PIXELS, index / PIXELS,
                    0xff000000 | blue << 16 | green << 8 | red);
        }
        texture.method_4524();
        tile.style = style;
    }

    /**
     * Clamps to 0..249 and truncates the fraction.
     */
    private static int rgb(double value) {
        return (int) Math.max(0, Math.min(249, value));
    }
}
