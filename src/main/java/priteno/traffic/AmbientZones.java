/*
 * Keeps a sparse grid of 8-block cells painted with one of eight palette colors, along with
 * per-slot audio track names, volumes and fade settings, and stores them as JSON in a world
 * directory. read loads and checks the file and records its revision; save writes a temporary file
 * and moves it over the old one only if the revision on disk still matches. paint edits cells and
 * records their earlier colors in the open stroke; finishStroke turns that stroke into an undo
 * entry, and history swaps entries between the undo and redo stacks. mix turns a listener position
 * into gains per track.
 */
package priteno.traffic;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class AmbientZones {
	static final int CELL = 8;
	/**
	 * Cap on painted cells: paint will not add a new cell past it, and read rejects files whose
	 * runs add up to more.
	 */
	static final int LIMIT = 500_000;
	static final int GRID_LIMIT = 3_750_000; // Cover the +/-30,000,000 block map
	static final long MAX_AUDIO = 64L << 20;
	static final int[] COLORS = {0xE37065, 0xF2B34D, 0xEDDB63, 0x69BD88, 0x59BCD7, 0xAD8BDD, 0xE279AB, 0xB89976};
	private static final Gson JSON = new Gson();
	private final Path directory;
	private final TreeMap<Integer, TreeMap<Integer, Integer>> rows = new TreeMap<>();
	/**
	 * Slot layout for audio and volumes: 0 is unpainted ground, 1..8 are the colors, and SKY (9)
	 * is the high-altitude track, so both arrays hold 10 entries.
	 */
	static final int SKY = COLORS.length + 1;
	private final String[] audio = new String[SKY + 1];
	private final int[] volumes = new int[SKY + 1];
	/**
	 * chunks is the blend radius (times 16 blocks in mix), bottom is the height at or below which
	 * mix is silent, top is where the sky track starts, and vertical is how many blocks the sky
	 * track takes to fade in.
	 */
	record Fade(int chunks, int bottom, int top, int vertical) {
		static final Fade DEFAULT = new Fade(24, 0, 100, 80);
		Fade {
			if (chunks < 0 || chunks > 64 || bottom < -1024 || top > 2048 || bottom >= top || vertical < 1 || vertical > 512) throw new IllegalArgumentException("Invalid ambient transition settings");
		}
	}

	private Fade fade = Fade.DEFAULT;

	Fade fade() {
		return fade;
	}

	void fade(Fade change) {
		if (!fade.equals(change)) {
			fade = change;
			dirty = true;
		}
	}
	/**
	 * Each entry maps a cell to the color that must be restored to reverse one stroke.
	 */
	private final Deque<Map<Cell, Integer>> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
	/**
	 * Holds the first earlier color of each cell the open stroke touched; putIfAbsent keeps the
	 * original if the brush passes over a cell again.
	 */
	private final Map<Cell, Integer> stroke = new LinkedHashMap<>();
	/**
	 * File attributes as of the last read or save, or null when no file existed; save compares
	 * them with the current file before replacing it.
	 */
	private Revision revision;
	/**
	 * Number of painted cells across all rows, kept up to date only by set.
	 */
	private int count;
	private boolean dirty;

	record Revision(long modified, long size, Object fileKey) {}

	record Cell(int x, int z) {}

	/**
	 * Receives one horizontal run: length cells of the same color, starting at x in row z.
	 */
	interface Run {
		void accept(int x, int z, int length, int color);
	}

	private AmbientZones(Path directory) {
		this.directory = directory;
		Arrays.fill(volumes, 100);
	}

	static Path directory(Path world) {
		return world.resolve("priteno-ambient");
	}

	/**
	 * Links are not followed; a missing file gives null, which read treats as an empty zone set,
	 * and an entry that is not a regular file or is over 20 MB is rejected.
	 */
	static Revision revision(Path file) throws IOException {
		try {
			var attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (!attributes.isRegularFile() || attributes.size() > 20_000_000L) throw new IOException("Invalid ambient zone file");
			return new Revision(attributes.lastModifiedTime().toMillis(), attributes.size(), attributes.fileKey());
		} catch (NoSuchFileException missing) {
			return null;
		}
	}

	static AmbientZones read(Path directory) throws IOException {
		var zones = new AmbientZones(directory);
		var file = directory.resolve("zones.json");
		zones.revision = revision(file);
		if (zones.revision == null) return zones;
		try (var reader = Files.newBufferedReader(file)) {
			var data = JsonParser.parseReader(reader).getAsJsonObject();
			if (data.get("version").getAsInt() != 1) throw new IOException("Unsupported ambient zone format");
			var tracks = data.getAsJsonArray("audio");
			// Palettes of 7, 9 or 10 entries are accepted; a shorter palette fills the lowest
			// slots and leaves the rest null.
			if (tracks.size() != 7 && tracks.size() != 9 && tracks.size() != zones.audio.length) throw new IOException("Invalid ambient palette");
			for (int i = 0; i < tracks.size(); i++) if (!tracks.get(i).isJsonNull()) {
				var id = tracks.get(i).getAsString();
				if (!validAudio(id)) throw new IOException("Invalid ambient audio name");
				zones.audio[i] = id;
			}
			var gains = data.getAsJsonArray("volumes");
			if (gains != null) {
				if (gains.size() != zones.volumes.length) throw new IOException("Invalid ambient volumes");
				// volume marks the zones dirty whenever a value differs from the default 100, so
				// dirty is cleared again after loading.
				for (int i = 0; i < gains.size(); i++) zones.volume(i, gains.get(i).getAsInt());
				zones.dirty = false;
			}
			var transitions = data.getAsJsonObject("fade");
			if (transitions != null) zones.fade = new Fade(transitions.get("edge_chunks").getAsInt(), transitions.get("min_y").getAsInt(), transitions.get("sky_y").getAsInt(), transitions.get("vertical_blocks").getAsInt());
			int expanded = 0;
			for (var item : data.getAsJsonArray("runs")) {
				var run = item.getAsJsonArray();
				if (run.size() != 4) throw new IOException("Invalid ambient zone run");
				int x = run.get(0).getAsInt(), z = run.get(1).getAsInt(), len = run.get(2).getAsInt(), color = run.get(3).getAsInt();
				// The long cast keeps x + len from overflowing, and len <= LIMIT - expanded keeps
				// the total run length within LIMIT even when runs overlap.
				if (x < -GRID_LIMIT || z < -GRID_LIMIT || z >= GRID_LIMIT || len < 1 || (long)x + len > GRID_LIMIT || color < 1 || color > COLORS.length || len > LIMIT - expanded) throw new IOException("Invalid ambient zone extent");
				expanded += len;
				for (int i = 0; i < len; i++) zones.set(x + i, z, color);
			}
		} catch (RuntimeException error) {
			throw new IOException("Cannot read ambient zones", error);
		}
		return zones;
	}

	void save() throws IOException {
		if (!dirty) return;
		Files.createDirectories(directory);
		var file = directory.resolve("zones.json");
		var temporary = Files.createTempFile(directory, ".zones-", ".tmp");
		try {
			var runs = new ArrayList<int[]>();
			// Rows are walked across the whole grid, so every painted cell ends up in some run.
			runs(-GRID_LIMIT, -GRID_LIMIT, GRID_LIMIT - 1, GRID_LIMIT - 1, (x, z, l, c) -> runs.add(new int[] {x, z, l, c}));
			try (var writer = Files.newBufferedWriter(temporary)) {
				JSON.toJson(Map.of("version", 1, "audio", audio, "volumes", volumes, "runs", runs, "fade", Map.of("edge_chunks", fade.chunks, "min_y", fade.bottom, "sky_y", fade.top, "vertical_blocks", fade.vertical)), writer);
			}
			// Any change since the recorded revision, including the file being created or deleted,
			// aborts the save; the finally block then removes the temporary file.
			if (!Objects.equals(revision, revision(file))) throw new IOException("分区已在另一端保存，请重新打开");
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			revision = revision(file);
			dirty = false;
		} finally {
			// After a successful move the temporary path is gone, so this only cleans up after a
			// failure.
			Files.deleteIfExists(temporary);
		}
	}

	static boolean validAudio(String name) {
		// Only 64 lowercase hex digits plus ".ogg" are accepted, so the name holds no separator
		// and track stays inside the audio folder.
		return name.matches("[a-f0-9]{64}\\.ogg");
	}

	Path track(String name) {
		return directory.resolve("audio").resolve(name);
	}

	String audio(int color) {
		return audio[color];
	}

	void audio(int color, String track) {
		if (!Objects.equals(audio[color], track)) {
			audio[color] = track;
			dirty = true;
		}
	}

	int volume(int slot) {
		return volumes[slot];
	}

	void volume(int slot, int percent) {
		if (percent < 0 || percent > 100) throw new IllegalArgumentException("Invalid ambient volume");
		if (volumes[slot] != percent) {
			volumes[slot] = percent;
			dirty = true;
		}
	}

	boolean dirty() {
		return dirty;
	}

	boolean undoable() {
		return !undo.isEmpty();
	}

	boolean redoable() {
		return !redo.isEmpty();
	}

	private int at(int x, int z) {
		var row = rows.get(z);
		return row == null ? 0 : row.getOrDefault(x, 0);
	}

	/**
	 * Color 0 erases the cell; rows left empty are dropped, so rows.isEmpty() means nothing is
	 * painted.
	 */
	private void set(int x, int z, int color) {
		if (color == 0) {
			var row = rows.get(z);
			if (row != null && row.remove(x) != null) {
				count--;
				if (row.isEmpty()) rows.remove(z);
			}
		} else if (rows.computeIfAbsent(z, ignored -> new TreeMap<>()).put(x, color) == null) {
			count++;
		}
	}

	/**
	 * Paints a capsule of the given block radius around segment a-b; a segment longer than 512
	 * blocks shrinks to the point b. Each cell center is projected onto the segment (f clamped to
	 * 0..1) and painted if it lies within the radius. Example: a=(0,0), b=(16,0), radius 4: cell
	 * (1,0) has center (12,4), f=0.75, nearest point (12,0), distance 4, so it is painted. Returns
	 * false if LIMIT stopped any new cell.
	 */
	boolean paint(double ax, double az, double bx, double bz, int radius, int color) {
		if (Math.hypot(bx - ax, bz - az) > 512) { ax = bx; az = bz; }
		int x0 = Math.max(-GRID_LIMIT, grid(Math.min(ax, bx) - radius)), x1 = Math.min(GRID_LIMIT - 1, grid(Math.max(ax, bx) + radius));
		int z0 = Math.max(-GRID_LIMIT, grid(Math.min(az, bz) - radius)), z1 = Math.min(GRID_LIMIT - 1, grid(Math.max(az, bz) + radius));
		double dx = bx - ax, dz = bz - az, length = dx * dx + dz * dz;
		boolean full = false;
		for (int z = z0; z <= z1; z++) {
			for (int x = x0; x <= x1; x++) {
				double ox = (x + .5) * CELL - ax, oz = (z + .5) * CELL - az;
				double f = length == 0 ? 0 : Math.max(0, Math.min(1, (ox * dx + oz * dz) / length));
				double xx = ox - f * dx, zz = oz - f * dz;
				if (xx * xx + zz * zz > radius * radius) continue;
				int before = at(x, z);
				if (before == color) continue;
				if (before == 0 && count >= LIMIT) { full = true; continue; }
				stroke.putIfAbsent(new Cell(x, z), before);
				set(x, z, color);
			}
		}
		return !full;
	}

	void finishStroke() {
		if (stroke.isEmpty()) return;
		// The map is copied because stroke is reused; a new edit also drops the redo history.
		remember(undo, new LinkedHashMap<>(stroke));
		stroke.clear();
		redo.clear();
		dirty = true;
	}

	/**
	 * Keeps only the 30 most recent entries, dropping the oldest.
	 */
	private static void remember(Deque<Map<Cell, Integer>> stack, Map<Cell, Integer> change) {
		stack.push(change);
		while (stack.size() > 30) stack.removeLast();
	}

	/**
	 * Any open stroke is finished first so it becomes its own entry. Stored colors are applied
	 * while the current ones go into the inverse, which is pushed onto the opposite stack.
	 */
	void history(boolean forward) {
		finishStroke();
		var from = forward ? redo : undo;
		if (from.isEmpty()) return;
		var inverse = new LinkedHashMap<Cell, Integer>();
		from.pop().forEach((cell, value) -> {
			inverse.put(cell, at(cell.x, cell.z));
			set(cell.x, cell.z, value);
		});
		remember(forward ? undo : redo, inverse);
		dirty = true;
	}

	/**
	 * Floor division by CELL, so 7.9 maps to cell 0 and -0.5 maps to cell -1.
	 */
	static int grid(double coordinate) {
		return (int)Math.floor(coordinate / CELL);
	}

	/**
	 * Joins neighbouring x keys of equal color in each row; color starts at 0, so the first entry
	 * always opens a run. Example: keys 3→2, 4→2, 6→2 give runs (3, length 2) and (6, length 1).
	 */
	void runs(int x0, int z0, int x1, int z1, Run out) {
		if (x0 > x1 || z0 > z1) return;
		rows.subMap(z0, true, z1, true).forEach((z, row) -> {
			int first = 0, last = 0, color = 0;
			for (var entry : row.subMap(x0, true, x1, true).entrySet()) {
				int x = entry.getKey(), next = entry.getValue();
				if (color != next || x != last + 1) {
					if (color > 0) out.accept(first, z, last - first + 1, color);
					first = x;
					color = next;
				}
				last = x;
			}
			if (color > 0) out.accept(first, z, last - first + 1, color);
		});
	}

	/**
	 * Volume eases in over min(16, top-bottom) blocks above bottom, and the sky track over
	 * vertical blocks above top; with defaults, y=140 gives sky 0.5 and ground gets the other
	 * half.
	 */
	Map<String, Float> mix(double x, double y, double z) {
		if (y <= fade.bottom) return Map.of();
		double volume = smooth((y - fade.bottom) / Math.min(16.0, fade.top - fade.bottom));
		double sky = audio[SKY] == null ? 0 : smooth((y - fade.top) / fade.vertical);
		if (sky >= 1) return Map.of(audio[SKY], gain(SKY, volume));
		double ground = volume * (1 - sky);
		int radius = fade.chunks * 16;
		var result = new HashMap<String, Float>();
		if (sky > 0) result.put(audio[SKY], gain(SKY, volume * sky));
		// Without a blend radius or any painted cells, only the listener's own cell counts, and a
		// slot without audio falls back to slot 0.
		if (radius == 0 || rows.isEmpty()) {
			int slot = at(grid(x), grid(z));
			if (audio[slot] == null) slot = 0;
			if (audio[slot] != null) result.merge(audio[slot], gain(slot, ground), Float::sum);
			return result;
		}
		// Each cell in the circle adds weight (1-d²)², where d is its center's distance divided by
		// the radius; colors without a track count toward slot 0, and weights are normalized by
		// their total.
		var levels = new double[SKY];
		double sum = 0;
		for (int iz = grid(z - radius); iz <= grid(z + radius); iz++) {
			double dz = ((iz + .5) * CELL - z) / radius;
			var row = rows.get(iz);
			for (int ix = grid(x - radius); ix <= grid(x + radius); ix++) {
				double dx = ((ix + .5) * CELL - x) / radius;
				double k = 1 - dx * dx - dz * dz;
				if (k <= 0) continue;
				double weight = k * k;
				int color = row == null ? 0 : row.getOrDefault(ix, 0);
				levels[audio[color] == null ? 0 : color] += weight;
				sum += weight;
			}
		}
		for (int i = 0; i < levels.length; i++) {
			if (audio[i] != null && levels[i] > 0) result.merge(audio[i], gain(i, ground * levels[i] / sum), Float::sum);
		}
		return result;
	}

	/**
	 * Scales the weight by the slot's volume percentage.
	 */
	private float gain(int slot, double weight) {
		return (float)(weight * volumes[slot] / 100);
	}

	/**
	 * Smoothstep on a value clamped to 0..1; 0.25 gives 0.15625.
	 */
	private static double smooth(double value) {
		double f = Math.max(0, Math.min(1, value));
		return f * f * (3 - 2 * f);
	}
}
