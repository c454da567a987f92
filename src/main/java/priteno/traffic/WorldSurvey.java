/*
 * Scans a rectangle of world columns across several calls. For each column it records the heights
 * of blocks that look like road surfaces with open space above them. Columns are visited row by
 * row from a cursor kept between calls, and each call works until a 3.5 ms budget runs out.
 * Columns in loaded chunks are read block by block, with classifications cached per block state.
 * Other columns come from a SavedMap tile, or are stored as null when there is no saved data. An
 * optional slice limits the scan to a few blocks around one height.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_638;
import net.minecraft.class_7923;

final class WorldSurvey {
    /**
     * Entries are block ids without their namespace. These ids and asphalt ids score 3, WEAK ids
     * score 2, and all others 0.
     */
    private static final Set<String> STRONG = Set.of(
            "andesite", "polished_andesite", "cyan_terracotta", "gray_concrete", "light_gray_concrete",
            "black_concrete", "light_gray_terracotta", "gray_terracotta", "gray_concrete_powder",
            "light_gray_concrete_powder", "black_concrete_powder", "dirt_path", "grass_path",
            "rooted_dirt", "packed_mud", "coarse_dirt",
            "andesite_slab", "polished_andesite_slab", "andesite_stairs", "polished_andesite_stairs");
    private static final Set<String> WEAK = Set.of(
            "stone", "smooth_stone", "gravel", "diorite", "polished_diorite", "cobblestone", "tuff",
            "deepslate", "basalt", "polished_diorite_stairs", "smooth_quartz", "quartz_block");
    /**
     * Ids treated as open space above a surface, together with empty states and ids ending in
     * _carpet, _button or _paint.
     */
    private static final Set<String> CLEAR = Set.of("snow", "grass", "short_grass", "tall_grass",
            "fern", "large_fern", "light", "structure_void");

    record Material(int paving, boolean clear) {}

    final SurfaceSurvey result;
    private final class_638 level;
    /**
     * Keyed by identity, so each distinct state object is classified once.
     */
    private final Map<class_2680, Material> materials = new IdentityHashMap<>();
    /**
     * Reused for every block lookup so no position is allocated per block.
     */
    private final class_2338.class_2339 pos = new class_2338.class_2339();
    /**
     * Index of the next column to fill: column = (z - top) * width + (x - left).
     */
    private int column;
    private final SavedMap saved;
    /**
     * Null scans each column from its heightmap top down to the world bottom. Otherwise the scan
     * runs only from slice + 2 down to slice - 2, clamped to the world bottom.
     */
    private final Integer slice;

    WorldSurvey(class_638 level, SurfaceSurvey.Bounds bounds, SavedMap saved) {
        this(level, bounds, saved, null);
    }

    WorldSurvey(class_638 level, SurfaceSurvey.Bounds bounds, SavedMap saved, Integer slice) {
        this.level = level;
        this.slice = slice;
        this.saved = saved;
        this.result = new SurfaceSurvey(bounds);
    }

    int progress() {
        // Integer percentage; 150 of 400 columns gives 37.
        return column * 100 / size();
    }

    private int size() {
        return result.bounds().width() * result.bounds().height();
    }

    boolean tick() {
        // The budget is 3,500,000 ns, that is 3.5 ms. The do-while handles at least one column per
        // call, even when the deadline has already passed.
        long deadline = System.nanoTime() + 3_500_000L;
        SurfaceSurvey.Bounds bounds = result.bounds();
        do {
            int worldX = bounds.left() + column % bounds.width();
            int worldZ = bounds.top() + column / bounds.width();
            class_2818 chunk = WorldAccess.loaded(level, worldX >> 4, worldZ >> 4);
            if (chunk != null) {
                result.set(column++, read(chunk, worldX, worldZ));
            } else {
                SavedMap.Tile tile = saved == null ? SavedMap.MISSING : saved.tile(worldX, worldZ);
                // A null tile means saved data is not ready. The cursor does not advance, so the
                // same column is retried on the next call.
                if (tile == null) return false;
                // MISSING stores null for the column, which differs from an empty list meaning the
                // column was read and has no surfaces.
                result.set(column++, tile == SavedMap.MISSING ? null
                        : tile.surfaces(worldX, worldZ, slice));
            }
        } while (column < size() && System.nanoTime() < deadline);
        // True only when every column has been filled.
        return column == size();
    }

    private List<SurfaceSurvey.Surface> read(class_2818 chunk, int x, int z) {
        List<SurfaceSurvey.Surface> surfaces = new ArrayList<>(2);
        // Without a slice, starts at the method_12005 height for field_13202, with chunk-local
        // coordinates x & 15 and z & 15.
        int top = slice == null
                ? chunk.method_12005(class_2902.class_2903.field_13202, x & 15, z & 15)
                : slice + 2;
        int lowest = slice == null ? level.method_31607()
                : Math.max(level.method_31607(), slice - 2);
        // A four-block window moves down the column: the block, the two above it and the one
        // below. Each step reads only one new state.
        Material above = material(chunk, x, top + 1, z);
        Material twoAbove = material(chunk, x, top + 2, z);
        Material block = material(chunk, x, top, z);
        int y = top;
        while (y >= lowest) {
            Material below = material(chunk, x, y - 1, z);
            // A surface needs a paving score of at least 2 and two clear blocks above. A score of
            // 2 also needs a non-clear block below and must be within 24 blocks of top; a score of
            // 3 skips both checks. Stone 30 blocks below top is rejected, while andesite there is
            // kept.
            if (block.paving >= 2 && above.clear && twoAbove.clear
                    && (!below.clear || block.paving >= 3)
                    && (block.paving >= 3 || top - y <= 24)) {
                surfaces.add(new SurfaceSurvey.Surface(y, block.paving));
            }
            // Shifts the window down one block before y decreases.
            twoAbove = above;
            above = block;
            block = below;
            y--;
        }
        return surfaces;
    }

    private Material material(class_2818 chunk, int x, int y, int z) {
        // Classifies a state by its registry path, with the namespace dropped, and by its
        // method_26215 flag.
        return materials.computeIfAbsent(chunk.method_8320(pos.method_10103(x, y, z)), state -> {
            String id = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
            return classify(id, state.method_26215());
        });
    }

    /**
     * Clear and paving are scored independently. 'gray_concrete' gives (3, false), 'road_asphalt'
     * gives (3, false) through its suffix, and 'snow' gives (0, true).
     */
    static Material classify(String id, boolean empty) {
        boolean clear = empty || CLEAR.contains(id) || id.endsWith("_carpet")
                || id.endsWith("_button") || id.endsWith("_paint");
        int paving = STRONG.contains(id) || id.equals("asphalt") || id.endsWith("_asphalt") ? 3
                : WEAK.contains(id) ? 2 : 0;
        return new Material(paving, clear);
    }
}
