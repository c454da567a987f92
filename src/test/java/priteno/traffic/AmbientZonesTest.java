/*
 * Drives AmbientZones through a temporary directory: each test reads a map, paints cells with
 * brush strokes and checks the outcome by listing colour runs over the whole grid. Strokes are
 * grouped by finishStroke, or by history committing an open one, and undo and redo act on whole
 * strokes. Saved state must come back from zones.json on a new read, and read refuses malformed,
 * out-of-range or linked files with IOException.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmbientZonesTest {
    private static final String TRACK = "0123456789abcdef".repeat(4) + ".ogg";

    @TempDir
    Path dir;

    /** Every run as [x, z, length, color], rows in z order. */
    private static List<List<Integer>> runs(AmbientZones zones) {
        var out = new ArrayList<List<Integer>>();
        int limit = AmbientZones.GRID_LIMIT;
        // Queries the square from -GRID_LIMIT to GRID_LIMIT - 1 on both axes and records one list
        // per run callback.
        zones.runs(-limit, -limit, limit - 1, limit - 1, (x, z, length, color) -> out.add(List.of(x, z, length, color)));
        return out;
    }

    /** A dab of radius 1 on the centre of cell (x, z). */
    private static void dab(AmbientZones zones, int x, int z, int color) {
        // Cells are 8 blocks wide, so cell -1 has its centre at -4; neighbouring centres lie 8
        // blocks away, beyond radius 1, so one cell is painted.
        double cx = x * 8 + 4, cz = z * 8 + 4;
        zones.paint(cx, cz, cx, cz, 1, color);
    }

    @Test
    void paintedZonesSurviveSaveAndReload() throws IOException {
        var zones = AmbientZones.read(dir);
        assertTrue(zones.paint(4, 4, 36, 4, 1, 2)); // cells 0..4 of row 0
        // Recolours cell 4 and adds cell 6 in colour 4, leaving cell 5 empty; cell (-1, -1) gets
        // colour 5.
        dab(zones, 4, 0, 4);
        dab(zones, 6, 0, 4);
        dab(zones, -1, -1, 5);
        zones.finishStroke();
        zones.audio(1, TRACK);
        zones.volume(1, 40);
        zones.fade(new AmbientZones.Fade(8, 10, 90, 20));
        assertTrue(zones.dirty());
        zones.save();
        assertFalse(zones.dirty());

        // Row -1 comes first, and cells 0..3 keep colour 2 after cell 4 was recoloured.
        var again = AmbientZones.read(dir);
        // Runs break on a colour change (x = 4) and on a gap in the same colour (x = 5).
        assertEquals(List.of(List.of(-1, -1, 1, 5), List.of(0, 0, 4, 2), List.of(4, 0, 1, 4), List.of(6, 0, 1, 4)), runs(again));
        assertEquals(TRACK, again.audio(1));
        assertEquals(40, again.volume(1));
        assertEquals(new AmbientZones.Fade(8, 10, 90, 20), again.fade());
        assertFalse(again.dirty());
    }

    @Test
    void paintFillsCellsWhoseCentreIsWithinTheBrush() throws IOException {
        var zones = AmbientZones.read(dir);
        // Centres (+-4, +-4) lie 5.7 blocks from the origin, the next ones 12.6: a 2x2 block of
        // cells on both sides of zero, so negative coordinates floor to cell -1.
        zones.paint(0, 0, 0, 0, 6, 1);
        assertEquals(List.of(List.of(-1, -1, 2, 1), List.of(-1, 0, 2, 1)), runs(zones));
        // A jump of more than 512 blocks paints only the end point, not the line between.
        var jump = AmbientZones.read(dir);
        // 1004 / 8 = 125.5 floors to cell 125, the only cell painted.
        jump.paint(4, 4, 1004, 4, 1, 1);
        assertEquals(List.of(List.of(125, 0, 1, 1)), runs(jump));
    }

    @Test
    void undoRestoresPreStrokeValuesAndRedoReappliesThem() throws IOException {
        var zones = AmbientZones.read(dir);
        dab(zones, 0, 0, 1);
        zones.finishStroke();
        // One stroke: cell 0 is painted 2 then 3, and cell 1 is added in colour 3.
        dab(zones, 0, 0, 2);
        dab(zones, 0, 0, 3);
        dab(zones, 1, 0, 3);
        zones.history(false); // commits the open stroke, then undoes it as a whole
        // Cell 0 returns to 1, its value before the stroke rather than the intermediate 2, and
        // cell 1 is gone.
        assertEquals(List.of(List.of(0, 0, 1, 1)), runs(zones));
        zones.history(true);
        assertEquals(List.of(List.of(0, 0, 2, 3)), runs(zones));
        zones.history(false);
        dab(zones, 5, 5, 4);
        zones.finishStroke();
        assertFalse(zones.redoable(), "a new stroke drops the redo history");

        // Only the last 30 strokes can be undone.
        var many = AmbientZones.read(dir);
        // 31 strokes on cells 0..30; the 40 undos go past the 30-stroke history, the surplus ones
        // change nothing, and the first stroke's cell 0 stays.
        for (int i = 0; i < 31; i++) {
            dab(many, i, 0, 1);
            many.finishStroke();
        }
        for (int i = 0; i < 40; i++) many.history(false);
        assertEquals(List.of(List.of(0, 0, 1, 1)), runs(many));
        assertFalse(many.undoable());
    }

    @Test
    void aFullMapRefusesNewCellsButStillRecolours() throws IOException {
        var zones = AmbientZones.read(dir);
        // A radius of 3,300 blocks covers far more cells than LIMIT; paint stops once LIMIT cells
        // are filled, as the sum of run lengths shows, and returns false.
        assertFalse(zones.paint(0, 0, 0, 0, 3_300, 1), "the brush covers more than LIMIT cells");
        assertEquals(AmbientZones.LIMIT, runs(zones).stream().mapToInt(run -> run.get(2)).sum());
        // x 40,004 is cell 5,000, far outside the brush, so painting there would add a cell.
        assertFalse(zones.paint(40_004, 4, 40_004, 4, 1, 1), "a new cell is refused");
        assertTrue(zones.paint(4, 4, 4, 4, 1, 2));
    }

    @Test
    void saveRefusesToOverwriteAFileSavedByAnotherWriter() throws IOException {
        var first = AmbientZones.read(dir);
        var second = AmbientZones.read(dir);
        dab(first, 0, 0, 1);
        first.finishStroke();
        first.save();
        dab(second, 3, 3, 2);
        second.finishStroke();
        // zones.json changed after the second instance read it, so its save fails and the first
        // writer's content stays on disk.
        assertThrows(IOException.class, second::save);
        assertEquals(List.of(List.of(0, 0, 1, 1)), runs(AmbientZones.read(dir)));
        try (var files = Files.list(dir)) {
            assertEquals(List.of(dir.resolve("zones.json")), files.toList(), "no temporary file is left behind");
        }
    }

    @Test
    void readRejectsBadFilesAndLinks() throws IOException {
        var file = dir.resolve("zones.json");
        String nine = "[null,null,null,null,null,null,null,null,null]";
        // Each is rejected: version 2, an eight-entry palette, a path-like track name, colour 9 in
        // a run, a run at x 3,749,999 of length 2, a volume of 101, a run of three numbers, and
        // text that is not JSON.
        for (String bad : List.of(
                "{\"version\":2,\"audio\":" + nine + ",\"runs\":[]}",
                "{\"version\":1,\"audio\":[null,null,null,null,null,null,null,null],\"runs\":[]}",
                "{\"version\":1,\"audio\":[\"../../x.ogg\",null,null,null,null,null,null],\"runs\":[]}",
                "{\"version\":1,\"audio\":" + nine + ",\"runs\":[[0,0,1,9]]}",
                "{\"version\":1,\"audio\":" + nine + ",\"runs\":[[3749999,0,2,1]]}",
                "{\"version\":1,\"audio\":" + nine + ",\"volumes\":[101,0,0,0,0,0,0,0,0,0],\"runs\":[]}",
                "{\"version\":1,\"audio\":" + nine + ",\"runs\":[[0,0,1]]}",
                "not json")) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> AmbientZones.read(dir), bad);
        }
        // The older 7-entry palette still loads.
        Files.writeString(file, "{\"version\":1,\"audio\":[\"" + TRACK + "\",null,null,null,null,null,null],\"runs\":[[-2,1,3,8]]}");
        // With seven palette entries the track sits in slot 0, and a run of colour 8 is kept as
        // written.
        var old = AmbientZones.read(dir);
        assertEquals(TRACK, old.audio(0));
        assertEquals(List.of(List.of(-2, 1, 3, 8)), runs(old));

        // zones.json becomes a symbolic link to the valid file moved elsewhere; read still refuses
        // it.
        var real = Files.move(file, dir.resolve("elsewhere.json"));
        Files.createSymbolicLink(file, real);
        assertThrows(IOException.class, () -> AmbientZones.read(dir));
    }
}
