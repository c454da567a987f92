/*
 * Builds a top-down colour image of the terrain shown in the editor map, one pixel per grid cell,
 * and draws it scaled into the view. Each draw call spends about three milliseconds. collectCells
 * walks cells in row-major order, groups them by chunk, and queues the chunks nearest the view
 * centre first. draw then colours each queued chunk from the loaded world's top block or from a
 * SavedMap tile. When the grid changes, the last drawn image is kept as a preview underneath until
 * the new one is complete, and release frees both textures.
 */
package priteno.traffic;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

final class EditorTerrain {
    /**
     * Three milliseconds per frame, shared by cell collection and chunk colouring through one
     * deadline.
     */
    private static final double BUDGET_NANOS = 3.0D * 1_000_000.0D;

    /**
     * left and top are world block coordinates of the first cell, and step is blocks per cell;
     * indexed asks SavedMap.sample for each cell's sample point.
     */
    record Grid(int left, int top, int step, int columns, int rows, boolean indexed) {
    }

    private record Cell(int column, int row, int x, int z) {
    }

    private record Chunk(int x, int z) {
    }

    private record Preview(Grid grid, class_2960 texture) {
    }

    private final Map<Chunk, ArrayList<Cell>> groups = new HashMap<>();
    private final ArrayDeque<Map.Entry<Chunk, ArrayList<Cell>>> waiting = new ArrayDeque<>();
    private final class_2338.class_2339 position = new class_2338.class_2339();
    private Grid grid;
    private class_1043 texture;
    private class_2960 textureId;
    private int nextCell;
    private boolean hasPixels;
    private Preview preview;

    void draw(class_332 graphics, class_310 client, SavedMap saved, Grid view, double left, double top, double scale) {
        // Record equality means any change in origin, step, size or mode restarts the image. On
        // the first call grid is null, so a texture is always created.
        if (!view.equals(grid)) {
            class_1060 textures = client.method_1531();
            // An image with drawn pixels becomes the preview, and clearing textureId keeps
            // discardCurrent from freeing it. If a preview already exists it is kept instead, and
            // the newer partial image is freed.
            if (hasPixels && preview == null) {
                preview = new Preview(grid, textureId);
                textureId = null;
            }
            discardCurrent(textures);
            grid = view;
            texture = new class_1043(new class_1011(view.columns, view.rows, true));
            textureId = client.method_1531().method_4617("priteno_traffic_editor_map", texture);
        }
        long deadline = System.nanoTime() + (long) BUDGET_NANOS;
        collectCells(saved, deadline);
        boolean updated = false;
        // The attempt count is fixed at the queue length on entry, so chunks re-queued below are
        // not retried in the same frame.
        for (int attempts = waiting.size(); attempts-- > 0 && System.nanoTime() < deadline;) {
            var entry = waiting.removeFirst();
            Chunk key = entry.getKey();
            ArrayList<Cell> cells = entry.getValue();
            class_2818 live = WorldAccess.loaded(client.field_1687, key.x, key.z);
            if (live != null) {
                for (Cell cell : cells) {
                    // Masking with & 15 gives the in-chunk coordinate for negative blocks too: x =
                    // -1 yields 15.
                    int y = live.method_12005(class_2902.class_2903.field_13202, cell.x & 15, cell.z & 15);
                    position.method_10103(cell.x, y, cell.z);
                    int color = live.method_8320(position)
                            .method_26205(client.field_1687, position)
                            .field_16011;
                    // Forcing full alpha keeps black blocks from reading as the zero value that
                    // write skips.
                    updated |= write(cell, 0xFF000000 | color);
                }
            } else if (saved != null && saved.mayContainChunk(key.x, key.z)) {
                SavedMap.Tile tile = saved.tile(key.x * 16, key.z * 16);
                // A null tile goes back to the tail for a later frame, while MISSING drops the
                // chunk and leaves its cells unwritten.
                if (tile == null) {
                    waiting.addLast(entry);
                } else if (tile != SavedMap.MISSING) {
                    for (Cell cell : cells) {
                        updated |= write(cell, tile.colors()[tile.index(cell.x, cell.z)]);
                    }
                }
            }
        }
        if (updated) {
            texture.method_4524();
            hasPixels = true;
        }
        // The preview is freed only after every cell has been collected and every queued chunk
        // handled, so the old image stays under the new one while it is still filling.
        if (preview != null && nextCell == grid.columns * grid.rows && waiting.isEmpty()) {
            client.method_1531().method_4615(preview.texture);
            preview = null;
        }
        if (preview == null && !hasPixels) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Blending is switched off again in finally, even if a blit throws.
        try {
            if (preview != null) {
                blit(graphics, preview.texture, preview.grid, view, left, top, scale);
            }
            if (hasPixels) {
                blit(graphics, textureId, grid, view, left, top, scale);
            }
        } finally {
            RenderSystem.disableBlend();
        }
    }

    private static void blit(class_332 graphics, class_2960 id, Grid source, Grid current, double left, double top,
            double scale) {
        double x = left + ((double) source.left - current.left) * scale;
        double y = top + ((double) source.top - current.top) * scale;
        // Width is taken as the difference of truncated ends so adjacent images meet without a
        // gap: x = 10.6 with a span of 20.8 ends at 31.4, giving 31 - 10 = 21.
        int width = (int) (x + (double) source.columns * source.step * scale) - (int) x;
        int height = (int) (y + (double) source.rows * source.step * scale) - (int) y;
        if (width > 0 && height > 0) {
            graphics.method_25293(id, (int) x, (int) y, width, height, 0.0F, 0.0F, source.columns,
                    source.rows, source.columns, source.rows);
        }
    }

    private void collectCells(SavedMap saved, long deadline) {
        int count = grid.columns * grid.rows;
        if (nextCell == count) {
            return;
        }
        while (nextCell < count && System.nanoTime() < deadline) {
            // nextCell persists across frames, so a large grid is collected over several calls. In
            // row-major order, cell 5 of a 4-wide grid is column 1, row 1.
            int column = nextCell % grid.columns;
            int row = nextCell / grid.columns;
            int x = grid.left + column * grid.step;
            int z = grid.top + row * grid.step;
            nextCell++;
            if (grid.indexed) {
                SavedMap.Sample sample = saved.sample(x, z, grid.step);
                // Cells with no saved sample are left out and stay unwritten.
                if (sample == null) {
                    continue;
                }
                x = sample.x();
                z = sample.z();
            }
            // Shifting right by 4 floors toward negative infinity, so block -1 falls in chunk -1.
            groups.computeIfAbsent(new Chunk(x >> 4, z >> 4), key -> new ArrayList<>()).add(new Cell(column, row, x, z));
        }
        // Chunks are queued only once the whole grid has been grouped.
        if (nextCell < count) {
            return;
        }
        // Queue chunks nearest the view centre first.
        double centerX = (grid.left + grid.columns * grid.step * 0.5D) / 16.0D;
        // The centre is in chunk units to match the Chunk keys it is compared with.
        double centerZ = (grid.top + grid.rows * grid.step * 0.5D) / 16.0D;
        groups.entrySet().stream()
                .sorted(Comparator.comparingDouble(entry -> Math.hypot(entry.getKey().x - centerX,
                        entry.getKey().z - centerZ)))
                .forEach(waiting::addLast);
        groups.clear();
    }

    private boolean write(Cell cell, int argb) {
        // Zero is treated as no colour, so the pixel keeps its previous value.
        if (argb == 0) {
            return false;
        }
        // Swaps red and blue for the image's ABGR layout: 0xFF112233 becomes 0xFF332211.
        int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
        texture.method_4525().method_4305(cell.column, cell.row, abgr);
        return true;
    }

    void release(class_1060 textures) {
        if (preview != null) {
            textures.method_4615(preview.texture);
        }
        preview = null;
        discardCurrent(textures);
    }

    /**
     * Resets collection so the next grid starts from cell zero with empty queues.
     */
    private void discardCurrent(class_1060 textures) {
        if (textureId != null) {
            textures.method_4615(textureId);
        }
        textureId = null;
        texture = null;
        grid = null;
        groups.clear();
        waiting.clear();
        nextCell = 0;
        hasPixels = false;
    }
}
