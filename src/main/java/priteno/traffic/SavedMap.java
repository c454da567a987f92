/*
 * Builds a coarse top-down map of a world by reading its Anvil region files (.mca) on a small
 * daemon thread pool. The constructor starts a background scan of every region header into an
 * index of stored chunks, per-region extents and merged extents of touching regions. Tile requests
 * each decode one chunk's sections into palettes of colours, materials and light, then walk each
 * of the 256 columns down to find surface height, colour and light. Callers poll: the extent and
 * tile methods return null until their background work is done, so the same call is simply
 * repeated later.
 */
package priteno.traffic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import priteno.traffic.SurfaceSurvey.Surface;
import priteno.traffic.WorldSurvey.Material;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_4486;
import net.minecraft.class_7923;

final class SavedMap {
    /**
     * Placeholder material for blocks whose id cannot be resolved, for absent sections and for
     * indices past a palette's end.
     */
    private static final Material AIR = new Material(0, true);
    /**
     * Sentinel kept in heights for a column where no non-air block was found.
     */
    static final int NO_SURFACE = Integer.MIN_VALUE;
    /**
     * Shared result for any chunk that is absent or fails to read: 256 zeroed entries per array,
     * one per column, and no sections, so every material lookup on it yields AIR.
     */
    static final Tile MISSING = new Tile(new int[256], new int[256], new int[256], new byte[256], Map.of(), 0);
    /**
     * Daemon threads, so pending map reads never keep the JVM from exiting.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, work -> {
        Thread thread = new Thread(work, "Distant Traffic map");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds region coordinates in the index and block coordinates when returned by sample.
     */
    record Sample(int x, int z) {}

    private final Path folder;
    private final int minY, heightBits;
    /**
     * Access order makes get() move a key to the end, so the first key is always the least
     * recently used one and is the one evicted.
     */
    private final Map<Long, CompletableFuture<Tile>> tiles = new LinkedHashMap<>(1024, .75f, true);
    private final CompletableFuture<Index> extent;
    /**
     * Number of tile reads in flight, capped at 32 by tile().
     */
    private final AtomicInteger pending = new AtomicInteger();

    SavedMap(Path world, int minY, int height) {
        folder = world.resolve("region").normalize();
        this.minY = minY;
        // Bit length of the world height, used as the width of packed heightmap entries; height
        // 384 gives 9 bits.
        heightBits = 32 - Integer.numberOfLeadingZeros(height);
        // The index starts reading at once; extent-based methods stay unusable until it completes.
        extent = CompletableFuture.supplyAsync(this::readIndex, IO);
    }

    boolean extentReady() { return extent.isDone(); }

    /**
     * Null until the header scan has finished.
     */
    Extent extent() { Index index = extent.getNow(null); return index == null ? null : index.extent; }

    /**
     * Returns the merged extent of the touching-region group holding the given block position, or
     * of the nearest stored region when the position's own region has no chunks. Regions span 512
     * blocks, so x = -1 floors to region -1.
     */
    Extent extentNear(double x, double z) {
        Index index = extent.getNow(null);
        if (index == null || index.regions.isEmpty()) return null;
        Sample player = new Sample((int) Math.floor(x / 512), (int) Math.floor(z / 512));
        Sample region = index.regions.containsKey(player) ? player : index.regions.keySet().stream()
                .min(Comparator.comparingDouble(s -> Math.hypot(s.x - player.x, s.z - player.z))).orElseThrow();
        return index.regions.get(region);
    }

    /**
     * Flood fill over edge-adjacent regions: the list grows while it is walked, and removing from
     * unvisited before adding puts each region into exactly one group. Every member of a group is
     * stored with the group's single union extent.
     */
    private static Map<Sample, Extent> connectedRegions(Map<Sample, Extent> active) {
        Map<Sample, Extent> connected = new HashMap<>();
        Set<Sample> unvisited = new HashSet<>(active.keySet());
        for (Sample start : active.keySet()) {
            if (!unvisited.remove(start)) continue;
            List<Sample> group = new ArrayList<>();
            group.add(start);
            Extent merged = active.get(start);
            for (int i = 0; i < group.size(); i++) {
                Sample region = group.get(i);
                merged = union(merged, active.get(region));
                for (Sample near : List.of(new Sample(region.x - 1, region.z), new Sample(region.x + 1, region.z),
                        new Sample(region.x, region.z - 1), new Sample(region.x, region.z + 1))) {
                    if (unvisited.remove(near)) group.add(near);
                }
            }
            for (Sample region : group) connected.put(region, merged);
        }
        return connected;
    }

    /**
     * Bounding box covering both extents.
     */
    private static Extent union(Extent left, Extent right) {
        return new Extent(Math.min(left.left, right.left), Math.min(left.top, right.top),
                Math.max(left.right, right.right), Math.max(left.bottom, right.bottom));
    }

    /**
     * Takes chunk coordinates. Answers true before the index exists so callers do not skip chunks
     * that are merely not yet scanned.
     */
    boolean mayContainChunk(int x, int z) {
        Index index = extent.getNow(null);
        NavigableSet<Integer> row;
        return index == null || (row = index.rows.get(z)) != null && row.contains(x);
    }

    /**
     * Picks a block position inside the square [left, left+size) by [top, top+size) that lies in a
     * stored chunk, aiming at the chunk centre (+8) clamped into the square. Rows are scanned in
     * ascending z, so with left=0, top=0, size=64 and no chunk in row 0, chunk x=2 in row 1 gives
     * (40, 24). Small squares or a missing index return the corner; null means no stored chunk.
     */
    Sample sample(int left, int top, int size) {
        Index index = extent.getNow(null);
        if (size < 16 || index == null) return new Sample(left, top);
        int right = left + size - 1;
        for (Map.Entry<Integer, NavigableSet<Integer>> row : index.rows
                .subMap(top >> 4, true, (top + size - 1) >> 4, true).entrySet()) {
            Integer chunk = row.getValue().ceiling(left >> 4);
            if (chunk != null && chunk <= right >> 4)
                return new Sample(Math.min(right, Math.max(left, chunk * 16 + 8)),
                        Math.min(top + size - 1, Math.max(top, row.getKey() * 16 + 8)));
        }
        return null;
    }

    /**
     * Cached, non-blocking lookup of the chunk containing block (x, z). Returns null while the
     * read runs or when 32 reads are already pending, in which case nothing is cached and a later
     * call starts the read.
     */
    Tile tile(int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        // Packs chunk x into the high 32 bits; masking z stops a negative z from sign-extending
        // over x.
        long key = (long) cx << 32 | cz & 0xffffffffL;
        CompletableFuture<Tile> task = tiles.get(key);
        if (task == null) {
            if (pending.get() >= 32) return null;
            pending.incrementAndGet();
            task = CompletableFuture.supplyAsync(() -> readTile(cx, cz), IO)
                    .whenComplete((done, error) -> pending.decrementAndGet());
            tiles.put(key, task);
            // Drops the least recently accessed entry; an evicted read still finishes but its
            // result is discarded.
            if (tiles.size() > 1800) tiles.remove(tiles.keySet().iterator().next());
        }
        return task.getNow(null);
    }

    /**
     * Cache folder named after the world folder, the parent of the region folder.
     */
    Path mapCache() { return TrafficFiles.folder().resolve("map-cache").resolve(folder.getParent().getFileName()); }

    /**
     * Takes block coordinates and returns the containing region file's modification time in
     * milliseconds.
     */
    long mapRegionStamp(int x, int z) throws IOException {
        return Files.getLastModifiedTime(region(x >> 4, z >> 4)).toMillis();
    }

    private Path region(int cx, int cz) {
        // 32 chunks per region; the arithmetic shift floors negatives, so chunk -1 maps to r.-1.
        return folder.resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    }

    /**
     * Reads one chunk: the header entry holds a 4096-byte sector offset in its high 24 bits and a
     * sector count in its low 8 bits. Any I/O or parsing failure yields MISSING.
     */
    private Tile readTile(int cx, int cz) {
        try (RandomAccessFile regionFile = new RandomAccessFile(region(cx, cz).toFile(), "r")) {
            regionFile.seek(4L * ((cx & 31) + (cz & 31) * 32));
            int location = regionFile.readInt();
            // Offsets 0 and 1 fall inside the two header sectors, so they mean the chunk is not
            // stored.
            if (location >>> 8 < 2) return MISSING;
            regionFile.seek((location >>> 8) * 4096L);
            int length = regionFile.readInt();
            int compressionByte = regionFile.readUnsignedByte();
            class_4486 compression = class_4486.method_21883(compressionByte & 127);
            // The length counts the compression byte, so the payload must fit in the allocated
            // sectors minus the 4-byte length field.
            if (compression == null || length < 1 || length > (location & 255) * 4096 - 4) return MISSING;
            InputStream source;
            // The high bit of the compression byte marks a chunk stored in a separate .mcc file,
            // which is refused above 32 MiB.
            if ((compressionByte & 128) != 0) {
                Path external = folder.resolve("c." + cx + "." + cz + ".mcc");
                if (Files.size(external) > 32 * 1024 * 1024) return MISSING;
                source = Files.newInputStream(external);
            } else {
                byte[] bytes = new byte[length - 1];
                regionFile.readFully(bytes);
                source = new ByteArrayInputStream(bytes);
            }
            try (InputStream input = source;
                    DataInputStream stream = new DataInputStream(compression.method_21885(input))) {
                class_2487 root = WorldAccess.read(stream);
                // The older layout nests everything under Level and numbers heights from 0 rather
                // than from minY.
                boolean legacy = root.method_10545("Level");
                if (legacy) root = root.method_10562("Level");
                int min = legacy ? 0 : minY;
                long[] surface = root.method_10562("Heightmaps").method_10565("WORLD_SURFACE");
                class_2499 nbtSections = root.method_10554("sections", 10);
                // Falls back to the capitalised key of the older layout.
                if (nbtSections.isEmpty()) nbtSections = root.method_10554("Sections", 10);
                Map<Integer, byte[]> blockLight = new HashMap<>();
                Map<Integer, Section> sections = new HashMap<>();
                for (int i = 0; i < nbtSections.size(); i++) {
                    class_2487 section = nbtSections.method_10602(i);
                    byte[] light = section.method_10547("BlockLight");
                    // A 2048-byte array packs 4096 four-bit light values, one per block of the
                    // section.
                    if (light.length == 2048) blockLight.put((int) section.method_10571("Y"), light);
                    class_2487 blockStates = section.method_10562("block_states");
                    class_2499 palette = blockStates.method_10554("palette", 10);
                    long[] data = blockStates.method_10565("data");
                    // Older sections keep palette and packed states directly on the section.
                    if (palette.isEmpty()) {
                        palette = section.method_10554("Palette", 10);
                        data = section.method_10565("BlockStates");
                    }
                    // Sections without a palette are left out and so read as air everywhere.
                    if (palette.isEmpty()) continue;
                    int[] colors = new int[palette.size()];
                    Material[] materials = new Material[colors.length];
                    byte[] emission = new byte[colors.length];
                    BitSet nonAir = new BitSet(colors.length);
                    Arrays.fill(materials, AIR);
                    for (int state = 0; state < colors.length; state++) {
                        class_2487 entry = palette.method_10602(state);
                        class_2960 id = class_2960.method_12829(entry.method_10558("Name"));
                        if (id == null) continue;
                        class_2680 block = class_7923.field_41175.method_10223(id).method_9564();
                        class_2487 properties = entry.method_10562("Properties");
                        // Applies each stored property value the block accepts; unparsable values
                        // keep the default via withProperty.
                        for (class_2769<?> property : block.method_28501())
                            if (properties.method_10545(property.method_11899()))
                                block = withProperty(block, property, properties.method_10558(property.method_11899()));
                        emission[state] = (byte) block.method_26213();
                        materials[state] = WorldSurvey.classify(id.method_12832(), block.method_26215());
                        if (!block.method_26215()) {
                            nonAir.set(state);
                            // A failing colour lookup leaves 0, which later means the block has no
                            // colour.
                            try { colors[state] = MapSurface.color(block, class_2682.field_12294, class_2338.field_10980); }
                            catch (RuntimeException ignored) {}
                        }
                    }
                    // Index width is the bit length of the largest palette index, at least 4: 20
                    // entries give 5 bits, a single entry gives 4.
                    sections.put((int) section.method_10571("Y"), new Section(colors, materials, data,
                            Math.max(4, 32 - Integer.numberOfLeadingZeros(colors.length - 1)), emission, nonAir));
                }
                int[] colors = new int[256];
                int[] heights = new int[256];
                int[] mapHeights = new int[256];
                Arrays.fill(heights, NO_SURFACE);
                byte[] light = new byte[256];
                // Top block of the highest loaded section, or minY when the chunk has none.
                int startY = sections.keySet().stream().mapToInt(y -> y * 16 + 15).max().orElse(minY);
                for (int column = 0; column < 256; column++) {
                    // Starts one below the heightmap value, which sits one above the topmost
                    // block, never above startY; without a heightmap the whole height is scanned.
                    for (int y = surface.length == 0 ? startY : Math.min(startY, min + value(surface, column, heightBits) - 1);
                            y >= min; y--) {
                        Section section = sections.get(y >> 4);
                        if (section == null) {
                            // Jumps to the bottom of the absent section so the loop's y-- lands in
                            // the section below: y = 37 becomes 32, then 31.
                            y &= ~15;
                            continue;
                        }
                        int state = value(section.data, (y & 15) << 8 | column, section.bits);
                        // heights records the first non-air block; colors and mapHeights record the
                        // first block with a colour, which can be lower.
                        if (heights[column] == NO_SURFACE && section.nonAir.get(state)) heights[column] = y;
                        if (state < section.colors.length && section.colors[state] != 0) {
                            colors[column] = section.colors[state];
                            mapHeights[column] = y;
                            // Light is read on the face above the block, which may lie in the next
                            // section; even indices use the low nibble, odd ones the high nibble.
                            byte[] faceLight = blockLight.get((y + 1) >> 4);
                            int index = (y + 1 & 15) << 8 | column;
                            light[column] = (byte) Math.max(section.emission[state],
                                    faceLight == null ? 0 : faceLight[index >> 1] >> ((index & 1) * 4) & 15);
                            break;
                        }
                    }
                }
                // The tile keeps an immutable copy of the sections for later material and slice
                // lookups.
                return new Tile(colors, heights, mapHeights, light, Map.copyOf(sections), min);
            }
        } catch (IOException | RuntimeException ignored) {
            return MISSING;
        }
    }

    /**
     * Binds the property's value type so the parsed value can be set on the block; unparsable text
     * returns the block unchanged.
     */
    private static <T extends Comparable<T>> class_2680 withProperty(class_2680 block, class_2769<T> property, String value) {
        return property.method_11900(value).map(parsed -> block.method_11657(property, parsed)).orElse(block);
    }

    /**
     * Reads entry index from longs packed without spanning: 64 / bits entries per long, so with 5
     * bits index 25 is in long 2 at shift 5. Indices past the array give 0, so empty data reads as
     * palette entry 0.
     */
    private static int value(long[] data, int index, int bits) {
        int entries = 64 / bits;
        return index / entries >= data.length ? 0
                : (int) (data[index / entries] >>> (index % entries * bits) & (1L << bits) - 1);
    }

    /**
     * Scans only the 1024 header ints of each region file. Unreadable or misnamed files are
     * skipped, and a failing directory leaves whatever was gathered; the overall extent stays null
     * when no chunk is found.
     */
    private Index readIndex() {
        NavigableMap<Integer, NavigableSet<Integer>> rows = new TreeMap<>();
        Map<Sample, Extent> active = new HashMap<>();
        Extent bounds = null;
        try (DirectoryStream<Path> regions = Files.newDirectoryStream(folder, "r.*.*.mca")) {
            for (Path region : regions) {
                String[] parts = region.getFileName().toString().split("\\.");
                if (parts.length != 4) continue;
                try (DataInputStream stream = new DataInputStream(new BufferedInputStream(Files.newInputStream(region)))) {
                    int rx = Integer.parseInt(parts[1]), rz = Integer.parseInt(parts[2]);
                    Extent regionBounds = null;
                    for (int i = 0; i < 1024; i++) {
                        if (stream.readInt() >>> 8 < 2) continue;
                        // The low five bits of the header slot are chunk x within the region and
                        // the next five chunk z; both are turned into block coordinates.
                        int left = (rx * 32 + (i & 31)) * 16, top = (rz * 32 + (i >> 5)) * 16;
                        rows.computeIfAbsent(top >> 4, row -> new TreeSet<>()).add(left >> 4);
                        // Right and bottom are exclusive, one past the chunk's last block.
                        Extent chunk = new Extent(left, top, left + 16, top + 16);
                        regionBounds = regionBounds == null ? chunk : union(regionBounds, chunk);
                    }
                    if (regionBounds != null) {
                        active.put(new Sample(rx, rz), regionBounds);
                        bounds = bounds == null ? regionBounds : union(bounds, regionBounds);
                    }
                } catch (IOException | NumberFormatException ignored) {}
            }
        } catch (IOException ignored) {}
        return new Index(bounds, rows, connectedRegions(active));
    }

    private record Index(Extent extent, NavigableMap<Integer, NavigableSet<Integer>> rows,
            Map<Sample, Extent> regions) {}
    private record Section(int[] colors, Material[] materials, long[] data, int bits,
            byte[] emission, BitSet nonAir) {}
    /**
     * Per-chunk map data; each array has one entry per column, indexed z * 16 + x within the
     * chunk.
     */
    record Tile(int[] colors, int[] heights, int[] mapHeights, byte[] lights, Map<Integer, Section> sections, int minY) {
        int index(int x, int z) { return (z & 15) * 16 + (x & 15); }

        List<Surface> surfaces(int x, int z) { return surfaces(x, z, null); }

        /**
         * Lists walkable levels from the top down: a paving value of 3 or more counts anywhere
         * under two clear blocks, a value of 2 also needs a non-clear block beneath and must lie
         * within 24 blocks of the top. With an anchor only anchor+2 down to anchor-2 is searched.
         */
        List<Surface> surfaces(int x, int z, Integer anchor) {
            int index = index(x, z), top = anchor == null ? heights[index] : anchor + 2;
            if (top == NO_SURFACE) return List.of();
            List<Surface> result = new ArrayList<>();
            Material above = material(index, top + 1), twoAbove = material(index, top + 2), block = material(index, top);
            int bottom = anchor == null ? minY : Math.max(minY, anchor - 2);
            // above, twoAbove and block slide down one block each step, so each y sees the two
            // blocks above it and the block beneath.
            for (int y = top; y >= bottom; y--) {
                Material below = material(index, y - 1);
                int paving = block.paving();
                if (paving >= 2 && above.clear() && twoAbove.clear()
                        && (!below.clear() || paving >= 3) && (paving >= 3 || top - y <= 24))
                    result.add(new Surface(y, paving));
                twoAbove = above;
                above = block;
                block = below;
            }
            return result;
        }

        /**
         * Colour of the block at height y for a horizontal cut; covered blocks and blocks without
         * colour return fixed dark colours instead.
         */
        int sliceColor(int x, int y, int z) {
            int index = index(x, z);
            if (!material(index, y + 1).clear() || !material(index, y + 2).clear()) return 0xff26313c;
            Section section = sections.get(y >> 4);
            int color = 0;
            if (section != null) {
                int state = value(section.data, (y & 15) << 8 | index, section.bits);
                if (state < section.colors.length) color = section.colors[state];
            }
            return color == 0 ? 0xff141922 : color;
        }

        /**
         * Missing sections and out-of-palette indices both read as AIR.
         */
        private Material material(int index, int y) {
            Section section = sections.get(y >> 4);
            if (section == null) return AIR;
            int state = value(section.data, (y & 15) << 8 | index, section.bits);
            return state < section.materials.length ? section.materials[state] : AIR;
        }
    }
    /**
     * Block-coordinate rectangle whose right and bottom edges are exclusive, as built in
     * readIndex.
     */
    record Extent(int left, int top, int right, int bottom) {}
}
