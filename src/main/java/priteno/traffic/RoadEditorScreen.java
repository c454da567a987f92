/*
 * Hosts two editors on one top-down map, chosen by the constructor. With a RoadDocument, the user
 * selects routes, places point hints or drags an area box, or edits the nodes of one route, with a
 * separate undo history for the draft. A draft is surveyed in two stages: a WorldSurvey snapshot
 * advanced on each method_25393 call, then a background SurfaceSurvey scan whose routes keep
 * appends to the document. With AmbientZones, document stays null and mouse strokes paint or erase
 * colour slots with per-slot audio and volume. Both editors share centerX, centerZ and scale,
 * which sx/sy and wx/wz use to convert between world and screen.
 */
package priteno.traffic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_7833;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

/** Manual road drawing, road repair, and exact offset workstation. */
final class RoadEditorScreen extends TrafficMenu {
	/**
	 * The four values in declaration order give the modeButtons indexes, because refreshButtons
	 * looks up each button by ordinal.
	 */
	private enum Mode { SELECT, POINTS, AREA, REPAIR }
	/**
	 * Immutable draft state compared by value, so updateDraft can skip no-op edits. Points mode
	 * stores hints with a null box and area mode stores a box with no hints.
	 */
	private record Draft(List<SurfaceSurvey.Hint> hints, SurfaceSurvey.Bounds box) {}
	/**
	 * The closest segment of one route to a world point: fraction is the projection parameter
	 * along segment to segment+1, and distance is in blocks.
	 */
	record Hit(RoadDocument.Route route, int segment, double fraction, double distance) {}

	private final TrafficScreen parent;
	private final String world;
	private final Path file;
	private final RoadDocument document;
	private final AmbientZones ambient;
	/**
	 * One swatch per slot index from 0 through AmbientZones.SKY inclusive.
	 */
	private final class_4185[] swatches = new class_4185[AmbientZones.SKY + 1];
	/**
	 * Slot 0 and slot SKY use the default style and are refused as paint colours unless erasing is
	 * on.
	 */
	private int ambientSlot = 1;
	/**
	 * Index into RADII that the radius button cycles, wrapping from 4 back to 0.
	 */
	private int radiusIndex = 1;
	private static final int[] RADII = {8, 24, 48, 96, 128};
	private boolean erasing, importing;
	private class_4185 radius, erase, unlink, bind;
	private AmbientVolumeSlider ambientVolume;
	/**
	 * Ids of the selected routes. pruneSelection drops ids that no longer exist in the document.
	 */
	private final Set<String> selected = new LinkedHashSet<>();
	/**
	 * Indexes of the selected points on the repaired route. The TreeSet keeps them ascending, so
	 * straighten receives the lower index first.
	 */
	private final Set<Integer> nodes = new TreeSet<>();
	/**
	 * Both deques push onto the front. updateDraft trims the oldest entry from the back once there
	 * are more than 100.
	 */
	private final Deque<Draft> draftUndo = new ArrayDeque<>();
	private final Deque<Draft> draftRedo = new ArrayDeque<>();
	private Draft draft = new Draft(List.of(), null);
	private final CityTerrain terrain = new CityTerrain();
	private record Icon(class_4185 button, class_1799 item) {}
	private final List<Icon> icons = new ArrayList<>();
	private SavedMap savedMap;
	/**
	 * fitPending marks a fit requested before the saved map extent was ready, and method_25393
	 * retries it. fitAll chooses the whole extent over the area near the player.
	 */
	private boolean fitPending, fitAll;
	/**
	 * World X and Z shown at the map centre, and pixels per block.
	 */
	private double centerX, centerZ, scale = 0.55;
	/**
	 * Map rectangle in screen pixels. Ambient mode moves the top to 111 to make room for swatches
	 * and the slider.
	 */
	private int mapTop = 45, mapBottom;
	private boolean centered;
	private boolean additive, panning;
	private double originX, originY, pointerX, pointerY, lastX, lastY;
	/**
	 * pressed is the mouse button that owns the current drag, or -1 for none. movingNode is the
	 * repair point being dragged, or -1.
	 */
	private int pressed = -1, movingNode = -1;
	/**
	 * While non-empty, these routes replace the document routes in drawing, so a node drag can be
	 * previewed without changing the document.
	 */
	private List<RoadDocument.Route> dragPreview = List.of();
	/**
	 * startY fixes the surface height for scans and manual points, and null means terrain height.
	 * sliceY is the cave slice height.
	 */
	private Integer startY, sliceY;
	private boolean cave;
	private class_4185 caveButton;
	private Mode mode = Mode.SELECT;
	private String repairId;
	private class_2561 status = class_2561.method_43473();
	private WorldSurvey snapshot;
	private CompletableFuture<SurfaceSurvey.Result> scan;
	private SurfaceSurvey.Result result;
	private class_4185 keep, action, heightButton, undo, redo, saveButton;
	private final class_4185[] modeButtons = new class_4185[Mode.values().length];

	/**
	 * Road editor: ambient stays null, and every ambient branch in the class tests for that.
	 */
	RoadEditorScreen(TrafficScreen parent, String world, Path file, RoadDocument document) {
		super(tr("traffic.editor.title"));
		this.parent = parent;
		this.world = world;
		this.file = file;
		this.document = document;
		ambient = null;
	}
	/**
	 * Ambient editor: the directory is stored in file, and presets resolve beneath it. document
	 * stays null, so no road-only path may run here.
	 */
	RoadEditorScreen(TrafficScreen parent, String world, Path directory, AmbientZones ambient) {
		super(tr("traffic.ambient.title"));
		this.parent = parent;
		this.world = world;
		file = directory;
		this.ambient = ambient;
		document = null;
	}

	static class_2561 tr(String key, Object... args) {
		return class_2561.method_43469(key, args);
	}

	/**
	 * Builds the widgets and can run more than once. centered keeps player centring to the first
	 * call, icons is cleared before buttons are added again, and drag state is reset so a
	 * half-finished gesture does not survive the rebuild.
	 */
	@Override
	protected void method_25426() {
		if (!centered && field_22787.field_1724 != null) {
			centerX = field_22787.field_1724.method_23317();
			centerZ = field_22787.field_1724.method_23321();
			centered = true;
		}
		// Leaves 56 pixels below the map for the legend, the status lines and the icon row.
		mapBottom = field_22790 - 56;
		icons.clear();
		// The saved map is made once, and only while field_22787.method_1576() is non-null. It
		// receives the level's bottom Y and height.
		if (savedMap == null && field_22787.field_1687 != null && field_22787.method_1576() != null)
			savedMap = new SavedMap(field_22787.method_1576().method_27050(net.minecraft.class_5218.field_24188),
					field_22787.field_1687.method_31607(), field_22787.field_1687.method_31605());
		// Closes any stroke still open, so it is committed as its own undo step before the drag
		// state is cleared.
		if (ambient != null) ambient.finishStroke();
		pressed = movingNode = -1;
		panning = false;
		dragPreview = List.of();
		if (ambient != null) {
			initAmbient();
			return;
		}
		Mode[] modes = Mode.values();
		// Creates one button per Mode, all four of them. Index i matches the ordinal that
		// refreshButtons uses.
		for (int i = 0; i < 4; ++i) {
			Mode tool = modes[i];
			modeButtons[i] = slot("traffic.tool." + tool.name().toLowerCase(java.util.Locale.ROOT), i, 20,
					() -> mode(tool));
		}
		heightButton = slot("traffic.height", 4, 20, this::editHeight);
		// Centres a row of ten 20-pixel icons on a 23-pixel pitch, 230 minus the last 3-pixel gap.
		// At width 400 the bar starts at 86 and the last icon ends at 313, leaving 87 pixels on
		// each side.
		int bar = (field_22789 - 230 + 3) / 2;
		keep = icon("traffic.accept", class_1802.field_8131, bar, 0, this::keepScan);
		action = icon("traffic.actions", class_1802.field_8674, bar, 1, () -> options(null));
		undo = icon("traffic.undo", class_1802.field_8107, bar, 2, () -> history(false));
		redo = icon("traffic.redo", class_1802.field_8236, bar, 3, () -> history(true));
		saveButton = icon("traffic.save", class_1802.field_8106, bar, 4, this::save);
		icon("traffic.center", class_1802.field_8251, bar, 5, this::centerOnPlayer);
		icon("traffic.fit", class_1802.field_8895, bar, 6, () -> {
			fitAll = method_25442();
			fitWorld();
		});
		icon("traffic.map.layers", class_1802.field_8204, bar, 7, () -> {
			if (TrafficClient.active != null) {
				NavigationMap navigation = TrafficClient.active.navigation();
				navigation.satellite = !navigation.satellite;
			}
		});
		// The navigation map opens only when the document is saved and no points or area survey is
		// active. Otherwise only a status message appears.
		icon("traffic.map.title", class_1802.field_8407, bar, 8, () -> {
			if (TrafficClient.active == null || document.dirty() || surveying())
				status = tr("traffic.map.save_before");
			else field_22787.method_1507(new NavigationScreen(TrafficClient.active.navigation(), null, this));
		});
		caveButton = icon("traffic.cave.toggle", class_1802.field_8810, bar, 9, this::toggleCave);
		refreshButtons();
	}

	/**
	 * Lays out the ambient editor: six buttons at y 20, swatches in two rows of five from y 43,
	 * the volume slider at y 89, and the map from y 111.
	 */
	private void initAmbient() {
		mapTop = 111;
		radius = slot("traffic.ambient.radius", 0, 20, 6, () -> {
			radiusIndex = (radiusIndex + 1) % RADII.length;
			refreshAmbient();
		});
		erase = slot("traffic.ambient.erase", 1, 20, 6, () -> {
			erasing = !erasing;
			refreshAmbient();
		});
		bind = slot("traffic.ambient.presets", 2, 20, 6, () -> field_22787.method_1507(
			new AmbientPresetScreen(this, file.resolve("presets"))));
		unlink = slot("traffic.ambient.unlink", 3, 20, 6, () -> {
			ambient.audio(ambientSlot, null);
			refreshAmbient();
		});
		slot("traffic.ambient.transitions", 4, 20, 6, () -> field_22787.method_1507(
			new AmbientFadeScreen(this, ambient)));
		slot("traffic.ambient.back", 5, 20, 6, this::method_25419);
		// Column width for the swatches. At width 416 each column is 80 pixels and each swatch 77.
		int span = (field_22789 - 16) / 5;
		for (int i = 0; i < swatches.length; ++i) {
			int slot = i;
			// Swatch i goes to column i % 5 and row i / 5. Slot 7, for example, sits in column 2
			// at y 66. Choosing a swatch also switches erasing off.
			swatches[i] = method_37063(class_4185.method_46430(tr("traffic.ambient.color." + i), b -> {
				ambientSlot = slot;
				erasing = false;
				refreshAmbient();
			}).method_46434(8 + i % 5 * span, 43 + i / 5 * 23, span - 3, 20).method_46431());
		}
		// The slider is at most 220 pixels wide and is centred.
		int volumeWidth = Math.min(field_22789 - 16, 220);
		ambientVolume = method_37063(new AmbientVolumeSlider((field_22789 - volumeWidth) / 2, volumeWidth));
		// Same centring as the road bar, for five icons: 5 × 23 = 115.
		int bar = (field_22789 - 115 + 3) / 2;
		undo = icon("traffic.undo", class_1802.field_8107, bar, 0,
			() -> ambientHistory(false));
		redo = icon("traffic.redo", class_1802.field_8236, bar, 1,
			() -> ambientHistory(true));
		saveButton = icon("traffic.save", class_1802.field_8106, bar, 2, this::saveAmbient);
		icon("traffic.center", class_1802.field_8251, bar, 3, this::centerOnPlayer);
		icon("traffic.fit", class_1802.field_8895, bar, 4, () -> {
			fitAll = method_25442();
			fitWorld();
		});
		refreshAmbient();
	}

	/**
	 * Brings every ambient label and enabled flag into line with the model. Import-dependent
	 * buttons stay disabled while importing is true.
	 */
	private void refreshAmbient() {
		radius.method_25355(tr("traffic.ambient.radius", RADII[radiusIndex]));
		erase.method_25355(erasing ? class_2561.method_43470("● ").method_10852(tr("traffic.ambient.erase"))
			: tr("traffic.ambient.erase"));
		bind.field_22763 = !importing;
		unlink.field_22763 = !importing && ambient.audio(ambientSlot) != null;
		saveButton.field_22763 = !importing && ambient.dirty();
		undo.field_22763 = ambient.undoable();
		redo.field_22763 = ambient.redoable();
		ambientVolume.refresh();
		for (int i = 0; i < swatches.length; ++i) {
			class_5250 name = tr("traffic.ambient.color." + i).method_27661();
			if (ambient.audio(i) != null) name = class_2561.method_43470("✓ ").method_10852(name);
			if (i == ambientSlot) name = class_2561.method_43470("● ").method_10852(name);
			// Only slots strictly between 0 and SKY carry a colour. Their colour is COLORS[i - 1],
			// so the table is indexed from slot 1.
			if (i > 0 && i < AmbientZones.SKY) {
				int rgb = AmbientZones.COLORS[i - 1];
				name = name.method_27694(style -> style.method_36139(rgb));
			}
			swatches[i].method_25355(name);
		}
	}
	/**
	 * Maps the slider's 0 to 1 value onto the 0 to 100 volume of the current slot.
	 */
	private final class AmbientVolumeSlider extends class_357 {
		AmbientVolumeSlider(int left, int width) {
			super(left, 89, width, 20, class_2561.method_43473(), 1d);
		}
		void refresh() {
			// Reloads the position from the model whenever the slot changes. The slider is enabled
			// only when that slot has audio bound.
			field_22753 = ambient.volume(ambientSlot) / 100d;
			field_22763 = !importing && ambient.audio(ambientSlot) != null;
			method_25346();
		}
		@Override
		protected void method_25346() {
			method_25355(tr("traffic.ambient.volume", tr("traffic.ambient.color." + ambientSlot),
				ambient.volume(ambientSlot)));
		}
		@Override
		protected void method_25344() {
			// Rounds to a whole percent, so 0.456 is stored as 46. The save button is refreshed at
			// once because moving the slider is an edit.
			ambient.volume(ambientSlot, (int)Math.round(field_22753 * 100d));
			saveButton.field_22763 = ambient.dirty();
		}
	}
	private void ambientHistory(boolean forward) {
		ambient.history(forward);
		refreshAmbient();
	}
	private void saveAmbient() {
		// Saving during an import is ignored, so the save cannot miss a binding that is still
		// pending.
		if (importing) return;
		ambient.finishStroke();
		try {
			ambient.save();
			status = tr("traffic.ambient.saved");
		} catch (IOException error) {
			fail(error);
		}
		refreshAmbient();
	}
	/**
	 * Accepts exactly one dropped file and binds it to the current slot. Any other count only sets
	 * a status message.
	 */
	@Override
	public void method_29638(List<Path> files) {
		if (ambient == null || importing) return;
		if (files.size() != 1) {
			status = tr("traffic.ambient.drop");
			return;
		}
		bindAmbient(files.get(0));
	}
	void bindAmbient(Path source) {
		if (ambient == null || importing) return;
		// The slot is captured now, so changing the selected swatch during the import does not
		// redirect the binding.
		int slot = ambientSlot;
		importing = true;
		status = tr("traffic.files.checking");
		refreshAmbient();
		net.minecraft.class_310 game = field_22787;
		CompletableFuture.supplyAsync(() -> {
			try {
				return AmbientAudio.bind(source, file);
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}).whenComplete((id, error) -> game.execute(() -> {
			importing = false;
			if (game.field_1755 != this) return;
			if (error != null) fail(error.getCause() == null ? error : error.getCause());
			else {
				ambient.audio(slot, id);
				status = tr("traffic.ambient.bound", tr("traffic.ambient.color." + slot));
			}
			refreshAmbient();
		}));
	}
	/**
	 * Converts a screen segment into world coordinates and paints it with the current radius,
	 * where slot 0 means erase. A false result from paint only sets the limit message, and the
	 * method always returns true so the mouse event counts as handled.
	 */
	private boolean paintAmbient(double x, double y, double toX, double toY) {
		if (!ambient.paint(wx(x), wz(y), wx(toX), wz(toY), RADII[radiusIndex],
				erasing ? 0 : ambientSlot))
			status = tr("traffic.ambient.limit");
		return true;
	}

	/** Button in an evenly spaced row of five columns. */
	private class_4185 slot(String key, int slot, int y, Runnable callback) {
		return slot(key, slot, y, 5, callback);
	}
	/**
	 * Splits the width less 16 pixels of margin into equal columns with a 3-pixel gap. At width
	 * 416 and five columns, slot 2 starts at x 168 and is 77 wide.
	 */
	private class_4185 slot(String key, int slot, int y, int columns, Runnable callback) {
		int span = (field_22789 - 16) / columns;
		return method_37063(class_4185.method_46430(tr(key), b -> callback.run())
				.method_46434(8 + slot * span, y, span - 3, 20).method_46431());
	}
	/**
	 * Registers a 20-by-20 button in the bottom row at bar + index × 23. Its label is used only as
	 * tooltip and narration, and the item is drawn over the button later from icons.
	 */
	private class_4185 icon(String key, class_1792 item, int bar, int index, Runnable callback) {
		class_2561 label = tr(key);
		class_4185 button = class_4185.method_46430(class_2561.method_43473(), b -> callback.run())
				.method_46434(bar + index * 23, field_22790 - 24, 20, 20)
				.method_46436(class_7919.method_47407(label))
				.method_46435(s -> class_2561.method_43469("gui.narrate.button", label)).method_46431();
		method_37063(button);
		icons.add(new Icon(button, new class_1799(item)));
		return button;
	}
	private void fitWorld() {
		double x = field_22787.field_1724 == null ? centerX : field_22787.field_1724.method_23317();
		double z = field_22787.field_1724 == null ? centerZ : field_22787.field_1724.method_23321();
		// extent is null when no saved map exists or its extent is not ready yet. Only the second
		// case sets fitPending, so method_25393 retries the fit.
		SavedMap.Extent extent = savedMap == null ? null
				: fitAll ? savedMap.extent() : savedMap.extentNear(x, z);
		fitPending = extent == null && savedMap != null && !savedMap.extentReady();
		if (extent == null) return;
		centerX = (extent.left() + extent.right()) * .5;
		centerZ = (extent.top() + extent.bottom()) * .5;
		// Chooses the scale that fits both axes. With mapTop 45 and mapBottom 244 at width 430, an
		// extent 1000 by 500 gives min(400/1000, 187/500) = 0.374.
		scale = Math.min((field_22789 - 30d) / (extent.right() - extent.left()),
				(mapBottom - mapTop - 12d) / (extent.bottom() - extent.top()));
		// The fit is capped at 16 pixels per block, while scrolling allows up to 32.
		scale = Math.max(.000004, Math.min(16, scale));
	}
	/**
	 * Repair works on exactly one selected route, whose id is remembered in repairId. Any mode
	 * change clears the node selection.
	 */
	private void mode(Mode next) {
		if (next == Mode.REPAIR) {
			if (selected.size() != 1) { show("traffic.error.one"); return; }
			repairId = selected.iterator().next();
		}
		mode = next;
		nodes.clear();
		refreshButtons();
	}
	private boolean surveying() { return mode == Mode.POINTS || mode == Mode.AREA; }
	private boolean working() { return snapshot != null || scan != null; }
	private void refreshButtons() {
		// keep is never created in ambient mode, so a null keep means the road buttons are absent.
		if (keep == null) return;
		for (Mode tool : Mode.values()) {
			class_2561 name = tr("traffic.tool." + tool.name().toLowerCase(java.util.Locale.ROOT));
			modeButtons[tool.ordinal()].method_25355(mode == tool
				? class_2561.method_43470("● ").method_10852(name) : name);
		}
		heightButton.method_25355(cave ? tr("traffic.cave.height", sliceY)
				: startY == null ? tr("traffic.height") : tr("traffic.height.value", startY));
		boolean idle = !working();
		heightButton.field_22763 = idle;
		caveButton.field_22763 = idle;
		// Points need at least two hints. An area result must be finished, non-empty and have no
		// failed pair.
		keep.field_22763 = mode == Mode.POINTS && draft.hints.size() >= 2
				|| mode == Mode.AREA && idle && result != null && !result.routes().isEmpty()
				&& result.failedPair() == 0;
		action.field_22763 = !selected.isEmpty();
		// While a survey mode still has draft history, undo and redo act on the draft. Otherwise
		// they fall through to the document history, matching history().
		undo.field_22763 = surveying() && !draftUndo.isEmpty() || document.canUndo();
		redo.field_22763 = surveying() && !draftRedo.isEmpty() || document.canRedo();
		saveButton.field_22763 = document.dirty();
	}
	private void centerOnPlayer() {
		if (field_22787.field_1724 == null) return;
		centerX = field_22787.field_1724.method_23317();
		centerZ = field_22787.field_1724.method_23321();
		scale = .55;
		fitPending = false;
	}
	/** Shows the translated status message for the given key. */
	void adjustmentMessage(String key) { show(key); }
	private void show(String key, Object... args) { status = tr(key, args); }

	/**
	 * The first slice is one block below the player's feet, clamped to -64 through 319. Toggling
	 * is ignored while a survey is running.
	 */
	private void toggleCave() {
		if (working()) return;
		cave = !cave;
		if (cave && sliceY == null && field_22787.field_1724 != null)
			sliceY = Math.max(-64, Math.min(319, field_22787.field_1724.method_24515().method_10264() - 1));
		refreshSlice();
	}
	/**
	 * A slice change invalidates the scan, and an area box is rescanned at the new height straight
	 * away.
	 */
	private void refreshSlice() {
		invalidateScan();
		if (mode == Mode.AREA && draft.box != null) startScan();
		refreshButtons();
	}
	/**
	 * Outside cave mode a new height, null included, only drops the finished result. No rescan
	 * starts, so keep stays disabled until the draft changes.
	 */
	private void editHeight() {
		field_22787.method_1507(RoadOptionsScreen.height(this, cave ? sliceY : startY, value -> {
			if (cave) {
				// A blank height leaves the slice where it is. A typed slice height is clamped to
				// the loaded world's build range, from bottom inclusive to top exclusive.
				if (value == null) return;
				sliceY = Math.min(field_22787.field_1687.method_31600() - 1,
						Math.max(field_22787.field_1687.method_31607(), value));
				refreshSlice();
			} else {
				startY = value;
				result = null;
				refreshButtons();
			}
		}));
	}
	/**
	 * Records an edit. The old draft goes onto undo, the oldest entry is dropped past 100, redo is
	 * cleared as in usual undo history, and an area box is rescanned.
	 */
	private void updateDraft(Draft next) {
		if (next.equals(draft)) return;
		draftUndo.push(draft); if (draftUndo.size() > 100) draftUndo.removeLast();
		draftRedo.clear();
		draft = next; invalidateScan();
		if (mode == Mode.AREA && draft.box != null) startScan();
	}
	private void invalidateScan() {
		snapshot = null;
		// cancel(false) does not interrupt the worker. Because scan is set to null, a late result
		// is never read.
		if (scan != null) scan.cancel(false);
		scan = null; result = null;
		status = class_2561.method_43473();
		refreshButtons();
	}
	/**
	 * Draft history wins while a survey mode has entries in the chosen direction, and otherwise
	 * the document history moves.
	 */
	private void history(boolean forward) {
		Deque<Draft> from = forward ? draftRedo : draftUndo, to = forward ? draftUndo : draftRedo;
		if (surveying() && !from.isEmpty()) {
			to.push(draft); draft = from.pop(); invalidateScan();
			if (mode == Mode.AREA && draft.box != null) startScan();
		} else {
			if (forward) document.redo(); else document.undo(); pruneSelection();
		}
		show(forward ? "traffic.redone" : "traffic.undone"); refreshButtons();
	}
	/**
	 * Keeps only ids that still exist after an undo, redo, merge or delete. If the repaired route
	 * has gone, the editor drops back to SELECT.
	 */
	private void pruneSelection() {
		Set<String> live = new HashSet<>(); for (RoadDocument.Route r : document.routes()) live.add(r.id());
		selected.retainAll(live); nodes.clear();
		if (repairId != null && !live.contains(repairId)) { repairId = null; mode = Mode.SELECT; }
	}

	private void startScan() {
		// Only one snapshot or scan can run at a time, and a loaded level is required.
		if (working() || field_22787.field_1687 == null) return;
		try {
			SurfaceSurvey.Bounds bounds = draft.box;
			// Without a box, the scan area is the hint bounds padded by 24 blocks. Right and
			// bottom get 25 because they are exclusive.
			if (bounds == null && draft.hints.size() >= 2) {
				// Hints at x 10.5 and 30.2 and z -5 and 4 give l 10, r 31, t -5, b 4, so the
				// bounds become (-14, -29, 56, 29).
				int l = Integer.MAX_VALUE, t = l, r = Integer.MIN_VALUE, b = r;
				for (SurfaceSurvey.Hint p : draft.hints) {
					l = Math.min(l, (int)Math.floor(p.x())); r = Math.max(r, (int)Math.ceil(p.x()));
					t = Math.min(t, (int)Math.floor(p.z())); b = Math.max(b, (int)Math.ceil(p.z()));
				}
				bounds = new SurfaceSurvey.Bounds(l - 24, t - 24, r + 25, b + 25);
			}
			if (bounds == null) return;
			result = null;
			snapshot = new WorldSurvey(field_22787.field_1687, bounds, savedMap, cave ? sliceY : null);
			show("traffic.sampling", 0);
		} catch (IllegalArgumentException error) { fail(error); }
		refreshButtons();
	}

	/**
	 * Returns to the parent when the current world folder no longer matches. Otherwise it retries
	 * a pending fit and advances the snapshot until tick() reports completion. The survey then
	 * starts as a background scan, and when that finishes its outcome or error becomes the status
	 * text.
	 */
	@Override
	public void method_25393() {
		if (!world.equals(TrafficClient.worldFolder(field_22787))) {
			if (ambient == null) invalidateScan();
			field_22787.method_1507(parent);
			return;
		}
		if (fitPending && savedMap.extentReady()) fitWorld();
		if (snapshot != null) {
			if (snapshot.tick()) {
				SurfaceSurvey ready = snapshot.result;
				// Local copies are taken so the background task uses the hints and height that
				// were current when sampling ended.
				List<SurfaceSurvey.Hint> hints = draft.hints;
				Integer y = cave ? sliceY : startY;
				snapshot = null; scan = CompletableFuture.supplyAsync(() -> ready.scan(hints, y));
				show("traffic.searching");
			} else show("traffic.sampling", snapshot.progress());
		}
		if (scan != null && scan.isDone()) {
			try {
				result = scan.join();
				if (result.failedPair() > 0)
					show("traffic.failed_pair", result.failedPair(), result.failedPair() + 1);
				else show("traffic.scan_result", result.routes().size(), result.unavailableColumns());
			} catch (RuntimeException error) {
				// join wraps failures in a CompletionException, so the cause is shown, which lets
				// translation-key messages through fail.
				fail(error.getCause() == null ? error : error.getCause());
			} finally { scan = null; refreshButtons(); }
		}
	}
	/**
	 * Commits the draft. Each manual point takes its height from the slice, then startY, then the
	 * terrain surface, and one point without a height aborts the whole keep. Afterwards the new
	 * routes are selected, draft history is wiped and the mode returns to SELECT.
	 */
	private void keepScan() {
		List<RoadDocument.Route> routes;
		if (mode == Mode.POINTS) {
			if (draft.hints.size() < 2) return;
			List<TrafficNetwork.Point> points = new ArrayList<>();
			for (SurfaceSurvey.Hint hint : draft.hints) {
				int x = (int)Math.floor(hint.x()), z = (int)Math.floor(hint.z());
				Integer y = cave ? sliceY : startY == null ? surfaceY(x, z) : startY;
				if (y == null) { show("traffic.error.point_height"); return; }
				points.add(new TrafficNetwork.Point(hint.x(), y, hint.z()));
			}
			// The manual points become one route, 7.0 wide.
			routes = List.of(RoadDocument.Route.recognized(points, 7.0));
		} else {
			if (result == null || result.failedPair() != 0) return;
			routes = result.routes();
		}
		document.append(routes);
		selected.clear();
		for (RoadDocument.Route r : routes) selected.add(r.id());
		pruneSelection(); draft = new Draft(List.of(), null); draftUndo.clear(); draftRedo.clear();
		result = null; mode = Mode.SELECT;
		show("traffic.accepted"); refreshButtons();
	}

	/**
	 * Used by the option screens to edit routes. An IllegalArgumentException from the document
	 * becomes a status message.
	 */
	void apply(Set<String> chosen, java.util.function.UnaryOperator<RoadDocument.Route> edit) {
		attempt(() -> document.update(chosen, edit));
	}
	private void save() {
		if (!document.dirty()) return;
		try {
			// The active client reloads after a successful write, so the network it uses matches
			// the file.
			document.save(file, world); if (TrafficClient.active != null) TrafficClient.active.reload(); show("traffic.saved");
		} catch (IOException e) {
			TrafficClient.LOG.warn("Could not save local road network", e);
			show("traffic.error.save");
		}
		refreshButtons();
	}
	/**
	 * A message starting with "traffic." is treated as a translation key and shown as is. Anything
	 * else is logged at debug level and shown as a generic geometry error.
	 */
	private void fail(Throwable error) {
		String key = error.getMessage();
		if (key != null && key.startsWith("traffic.")) show(key);
		else {
			TrafficClient.LOG.debug("Road editor operation failed", error);
			show("traffic.error.geometry");
		}
	}
	private void attempt(Runnable change) {
		// A successful change clears any old status message.
		try { change.run(); status = class_2561.method_43473(); } catch (IllegalArgumentException error) { fail(error); }
		refreshButtons();
	}

	/**
	 * sx and sy are the inverses of wx and wz. With width 400, mapTop 45 and mapBottom 244, the
	 * map centre is (200, 144.5). At scale 0.5 and centerX 100, world x 120 maps to screen x 210,
	 * and wx(210) gives 120 back.
	 */
	private double sx(double x) { return field_22789 / 2d + (x - centerX) * scale; }
	private double sy(double z) { return (mapTop + mapBottom) / 2d + (z - centerZ) * scale; }
	private double wx(double x) { return (x - field_22789 / 2d) / scale + centerX; }
	private double wz(double y) { return (y - (mapTop + mapBottom) / 2d) / scale + centerZ; }
	/**
	 * Left and top edges are inclusive and right and bottom exclusive, with 8 pixels kept clear at
	 * each side.
	 */
	private boolean map(double x, double y) {
		return x >= 8 && x < field_22789 - 8 && y >= mapTop && y < mapBottom;
	}

	/**
	 * Returns, nearest first, at most one hit per route: its closest segment, if within half the
	 * road width plus 4 screen pixels in blocks. At width 7 and scale 0.5 that limit is 3.5 + 8 =
	 * 11.5 blocks. In cave mode, segments whose height at the projected point is off the slice are
	 * skipped.
	 */
	private List<Hit> hits(double x, double z) {
		List<Hit> hits = new ArrayList<>();
		for (RoadDocument.Route r : document.routes()) {
			Hit best = null;
			for (int i = 0; i < r.points().size() - 1; i++) {
				TrafficNetwork.Point a = r.points().get(i), b = r.points().get(i + 1);
				double t = SurfaceSurvey.projection(x, z, a, b);
				if (!atSlice(a.y() + (b.y() - a.y()) * t)) continue;
				double distance = Math.hypot(x - a.x() - (b.x() - a.x()) * t,
						z - a.z() - (b.z() - a.z()) * t);
				if (distance <= r.width() / 2d + 4 / scale && (best == null || distance < best.distance))
					best = new Hit(r, i, t, distance);
			}
			if (best != null) hits.add(best);
		}
		hits.sort(java.util.Comparator.comparingDouble(Hit::distance));
		return hits;
	}
	/**
	 * Works in screen pixels and finds the nearest repair point closer than 8. Equal distances
	 * keep the earlier index.
	 */
	private int nodeAt(double x, double y) {
		if (repairId == null || mode != Mode.REPAIR) return -1;
		int index = -1; double distance = 8;
		List<TrafficNetwork.Point> points = document.road(repairId).points();
		for (int i = 0; i < points.size(); i++) {
			TrafficNetwork.Point p = points.get(i);
			if (!atSlice(p.y())) continue;
			double d = Math.hypot(sx(p.x()) - x, sy(p.z()) - y);
			if (d < distance) { distance = d; index = i; }
		}
		return index;
	}

	@Override
	public boolean method_25402(double x, double y, int button) {
		// Widgets come first, so a click on a button never reaches the map.
		if (super.method_25402(x, y, button)) return true;
		if (!map(x, y)) return false;
		// In ambient mode button 2 falls through to panning, while button 0 starts a stroke,
		// refused on default slots or below 0.4 pixels per cell.
		if (ambient != null && button != 2) {
			if (button != 0) return false;
			if ((ambientSlot == 0 || ambientSlot == AmbientZones.SKY) && !erasing) {
				status = tr("traffic.ambient.default");
				return true;
			}
			if (scale * AmbientZones.CELL < .4) {
				status = tr("traffic.ambient.zoom");
				return true;
			}
			pressed = button;
			lastX = x;
			lastY = y;
			return paintAmbient(x, y, x, y);
		}
		if (button == 1) {
			List<Hit> hits = hits(wx(x), wz(y));
			// In repair mode a point under the cursor becomes the only selected point unless it is
			// already selected. Options are then offered for the repaired route's hit.
			if (mode == Mode.REPAIR) {
				int node = nodeAt(x, y);
				if (node >= 0 && !nodes.contains(node)) { nodes.clear(); nodes.add(node); }
				Hit chosen = hits.stream().filter(h -> h.route.id().equals(repairId)).findFirst().orElse(null);
				options(chosen); return true;
			}
			// A route that is already selected is preferred. Otherwise the nearest hit replaces
			// the whole selection.
			Hit chosen = hits.stream().filter(h -> selected.contains(h.route.id())).findFirst().orElse(null);
			if (chosen == null && !hits.isEmpty()) {
				chosen = hits.get(0); selected.clear(); selected.add(chosen.route.id());
			}
			options(chosen, hits); return true;
		}
		if (button != 0 && button != 2) return false;
		pressed = button;
		panning = button == 2;
		additive = method_25442();
		lastX = originX = x; lastY = originY = y; pointerX = x; pointerY = y;
		// A point drag starts only without the additive modifier, which is reserved for
		// multi-point selection.
		if (!panning && mode == Mode.REPAIR && !additive) movingNode = nodeAt(x, y);
		return true;
	}
	@Override
	public boolean method_25403(double x, double y, int button, double dx, double dy) {
		// Drags from a button that did not start a map gesture go to the widgets.
		if (pressed != button) return super.method_25403(x, y, button, dx, dy);
		pointerX = x; pointerY = y;
		if (panning) {
			// Moving the centre against the pointer, divided by scale to turn pixels into blocks,
			// keeps the grabbed ground under the cursor.
			centerX -= (x - lastX) / scale;
			centerZ -= (y - lastY) / scale;
		}
		if (ambient != null && !panning) {
			if (map(x, y)) {
				paintAmbient(lastX, lastY, x, y);
				lastX = x;
				lastY = y;
			} else {
				// Outside the map the last point is clamped to the map edge, so a stroke that
				// comes back in continues from the border and does not paint across the outside
				// area.
				lastX = Math.max(8, Math.min(field_22789 - 8, x));
				lastY = Math.max(mapTop, Math.min(mapBottom, y));
			}
			return true;
		}
		if (movingNode >= 0) {
			// An illegal move shows the unchanged routes until the pointer reaches a legal place.
			try { dragPreview = document.movedRoutes(repairId, movingNode, wx(x), wz(y)); }
			catch (IllegalArgumentException ignored) { dragPreview = List.of(); }
		}
		lastX = x; lastY = y;
		return true;
	}
	@Override
	public boolean method_25406(double x, double y, int button) {
		if (pressed != button) return super.method_25406(x, y, button);
		pressed = -1;
		if (panning) { panning = false; return true; }
		if (ambient != null) {
			// The release point is painted only when it is inside the map. finishStroke then
			// closes the stroke as one undo step.
			if (map(x, y)) paintAmbient(lastX, lastY, x, y);
			ambient.finishStroke();
			refreshAmbient();
			return true;
		}
		// Movement under 4 pixels from the press counts as a click. The release point is then
		// clamped into the map before it is converted to world coordinates.
		boolean dragged = Math.hypot(x - originX, y - originY) >= 4;
		x = Math.max(8, Math.min(field_22789 - 8, x));
		y = Math.max(mapTop, Math.min(mapBottom, y));
		double worldX = wx(x), worldZ = wz(y);
		if (mode == Mode.REPAIR) {
			int index = movingNode; movingNode = -1; dragPreview = List.of();
			// Only a real drag of a grabbed point moves it. Anything else toggles a point
			// selection.
			if (index >= 0 && dragged) attempt(() -> document.move(repairId, index, worldX, worldZ));
			else {
				int i = nodeAt(x, y);
				if (!additive) nodes.clear();
				if (i >= 0 && !nodes.remove(i)) {
					// At most two points stay selected. A third click starts over with just the
					// new point, and clicking a selected point deselects it.
					if (nodes.size() >= 2) nodes.clear();
					nodes.add(i);
				}
			}
		} else if (mode == Mode.POINTS && !dragged) {
			List<SurfaceSurvey.Hint> hints = new ArrayList<>(draft.hints);
			// A hint is added only below 64 hints and only when it is at least 0.01 blocks from
			// the previous one, so a repeated click adds nothing.
			if (hints.size() < 64 && (hints.isEmpty() || Math.hypot(hints.get(hints.size() - 1).x() - worldX,
					hints.get(hints.size() - 1).z() - worldZ) >= .01)) {
				hints.add(new SurfaceSurvey.Hint(worldX, worldZ));
				updateDraft(new Draft(List.copyOf(hints), null));
			}
		} else if (mode == Mode.AREA && dragged) {
			// Drag boxes smaller than 8 blocks on a side are rejected by bounds().
			try { updateDraft(new Draft(List.of(), bounds(originX, originY, x, y))); }
			catch (IllegalArgumentException error) { fail(error); }
		} else if (mode == Mode.SELECT) {
			if (!additive) selected.clear();
			if (dragged) selectBox(originX, originY, x, y);
			else {
				List<Hit> hits = hits(worldX, worldZ);
				if (!hits.isEmpty()) toggle(hits.get(0).route.id());
			}
		}
		refreshButtons(); return true;
	}
	private void toggle(String id) { if (!selected.remove(id)) selected.add(id); }
	/**
	 * Rounds outwards, floor for the low edge and ceil for the high edge. Dragging from world x
	 * 3.2 to 12.7 gives l 3 and r 13, a width of 10, which passes the 8-block minimum.
	 */
	private SurfaceSurvey.Bounds bounds(double x0, double y0, double x1, double y1) {
		int l = (int)Math.floor(wx(Math.min(x0, x1))), r = (int)Math.ceil(wx(Math.max(x0, x1)));
		int t = (int)Math.floor(wz(Math.min(y0, y1))), b = (int)Math.ceil(wz(Math.max(y0, y1)));
		if (r - l < 8 || b - t < 8) throw new IllegalArgumentException("traffic.error.area");
		return new SurfaceSurvey.Bounds(l, t, r, b);
	}
	/**
	 * Works in screen space. Each route is toggled at most once, on its first in-slice segment
	 * that touches the rectangle.
	 */
	private void selectBox(double x0, double y0, double x1, double y1) {
		double left = Math.min(x0, x1), right = Math.max(x0, x1);
		double top = Math.min(y0, y1), bottom = Math.max(y0, y1);
		for (RoadDocument.Route route : document.routes()) {
			TrafficNetwork.Point a = route.points().get(0);
			for (int i = 1; i < route.points().size(); i++) {
				TrafficNetwork.Point b = route.points().get(i);
				if (inSlice(a, b) && intersects(sx(a.x()), sy(a.z()), sx(b.x()), sy(b.z()),
						left, top, right, bottom)) { toggle(route.id()); break; }
				a = b;
			}
		}
	}
	/**
	 * Liang-Barsky clipping: along each axis the segment parameter range [0, 1] is narrowed to the
	 * part inside the slab, and an empty range means no overlap. An axis with zero delta needs the
	 * fixed coordinate inside the slab.
	 */
	private static boolean intersects(double x, double y, double xx, double yy,
			double l, double t, double r, double b) {
		double[] a = {x, y}, delta = {xx - x, yy - y}, lower = {l, t}, upper = {r, b};
		double from = 0, to = 1;
		for (int i = 0; i < 2; i++) {
			if (delta[i] == 0) { if (a[i] < lower[i] || a[i] > upper[i]) return false; continue; }
			double u = (lower[i] - a[i]) / delta[i], v = (upper[i] - a[i]) / delta[i];
			from = Math.max(from, Math.min(u, v)); to = Math.min(to, Math.max(u, v));
			if (from > to) return false;
		}
		return true;
	}
	public boolean method_25401(double x, double y, double amount) { return zoom(x, y, amount); }
	/**
	 * Both scroll entry points feed zoom, the second using only its vertical amount.
	 */
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		return zoom(x, y, vertical);
	}
	/**
	 * Keeps the world point under the cursor fixed. Its world position is read before rescaling
	 * and the centre is shifted by the difference. One step multiplies scale by 1.2, so 0.5
	 * becomes 0.6, within 0.000004 to 32.
	 */
	private boolean zoom(double x, double y, double scroll) {
		if (!map(x, y) || scroll == 0) return false;
		double wx = wx(x), wz = wz(y);
		scale = Math.max(.000004, Math.min(32, scale * Math.pow(1.2, scroll)));
		centerX += wx - wx(x);
		centerZ += wz - wz(y);
		return true;
	}

	@Override
	public boolean method_25404(int key, int scanCode, int mods) {
		// Control includes GLFW's Ctrl and Super modifier bits.
		boolean control = method_25441() || (mods & GLFW.GLFW_MOD_CONTROL) != 0 || (mods & GLFW.GLFW_MOD_SUPER) != 0;
		if (ambient != null) {
			// In ambient mode Ctrl+Z becomes redo when method_25442() is true. Ctrl+Y always
			// redoes and Ctrl+S saves.
			if (control && key == GLFW.GLFW_KEY_Z) { ambientHistory(method_25442()); return true; }
			if (control && key == GLFW.GLFW_KEY_Y) { ambientHistory(true); return true; }
			if (control && key == GLFW.GLFW_KEY_S) { saveAmbient(); return true; }
			return super.method_25404(key, scanCode, mods);
		}
		// Ctrl+Shift+Z redoes and Ctrl+Z undoes.
		if (control && key == GLFW.GLFW_KEY_Z) { history(method_25442() || (mods & GLFW.GLFW_MOD_SHIFT) != 0); return true; }
		if (control && key == GLFW.GLFW_KEY_Y) { history(true); return true; }
		if (control && key == GLFW.GLFW_KEY_S) { save(); return true; }
		if (control && key == GLFW.GLFW_KEY_A && mode == Mode.SELECT) {
			for (RoadDocument.Route r : document.routes()) selected.add(r.id());
			refreshButtons();
			return true;
		}
		if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
			// During a survey, Delete undoes the last draft change, which removes the most recent
			// hint. In repair mode it removes a single selected point, and in SELECT it deletes
			// the selected routes.
			if (surveying() && !draft.hints.isEmpty()) history(false);
			else if (mode == Mode.REPAIR && nodes.size() == 1) {
				int i = nodes.iterator().next();
				attempt(() -> document.removeNode(repairId, i));
				nodes.clear();
			} else if (mode == Mode.SELECT) delete();
			return true;
		}
		if (key == GLFW.GLFW_KEY_ENTER && surveying()) {
			// Enter keeps only when the keep button is enabled, so the same rules apply to both.
			if (keep.field_22763) keepScan();
			return true;
		}
		// Leaving any other mode cancels a running survey first. In SELECT, Escape reaches the
		// parent handler.
		if (key == GLFW.GLFW_KEY_ESCAPE && mode != Mode.SELECT) {
			if (working()) invalidateScan();
			mode(Mode.SELECT);
			return true;
		}
		return super.method_25404(key, scanCode, mods);
	}

	private void options(Hit hit) { options(hit, List.of()); }
	private void options(Hit hit, List<Hit> overlaps) {
		// Nothing opens without a selection, in repair mode as well.
		if (selected.isEmpty()) return;
		if (mode == Mode.REPAIR && repairId != null) {
			List<RoadOptionsScreen.Action> actions = new ArrayList<>();
			// Straighten needs exactly two points and no point drag in progress. The indexes come
			// out of the TreeSet in ascending order.
			if (movingNode < 0 && nodes.size() == 2) actions.add(new RoadOptionsScreen.Action(
					"traffic.straighten", () -> { List<Integer> indices = new ArrayList<>(nodes);
					attempt(() -> document.straighten(repairId, indices.get(0), indices.get(1))); }));
			if (nodes.size() == 1) actions.add(new RoadOptionsScreen.Action("traffic.node.fine_tune",
				this::adjustNode));
			if (nodes.size() == 1) actions.add(new RoadOptionsScreen.Action("traffic.node.delete", () -> {
				attempt(() -> document.removeNode(repairId, nodes.iterator().next())); nodes.clear();
			}));
			// New points are offered only strictly inside a segment, 0.01 to 0.99, so they never
			// land on an existing point.
			if (hit != null && repairId.equals(hit.route.id()) && hit.fraction > .01 && hit.fraction < .99)
				actions.add(new RoadOptionsScreen.Action("traffic.node.add",
						() -> attempt(() -> document.insert(repairId, hit.segment, hit.fraction))));
			actions.add(new RoadOptionsScreen.Action("traffic.offset",
					() -> field_22787.method_1507(RoadOptionsScreen.offset(this,
					(dx, dz) -> attempt(() -> document.offset(repairId, dx, dz))))));
			field_22787.method_1507(RoadOptionsScreen.actions(this, actions));
			return;
		}
		// The set is copied, so later selection changes do not alter what these actions act on.
		Set<String> chosen = Set.copyOf(selected);
		List<RoadOptionsScreen.Action> actions = new ArrayList<>();
		actions.add(new RoadOptionsScreen.Action("traffic.attributes",
				() -> field_22787.method_1507(RoadOptionsScreen.properties(this,
				document.routes().stream().filter(r -> chosen.contains(r.id())).toList()))));
		if (chosen.size() == 1) actions.add(new RoadOptionsScreen.Action(
				"traffic.tool.repair", () -> mode(Mode.REPAIR)));
		if (chosen.size() == 2) actions.add(new RoadOptionsScreen.Action("traffic.merge", this::merge));
		// Offers up to the five nearest overlapping routes. Each label shows the grade, the height
		// at the hit and the last 8 characters of the id.
		if (overlaps.size() > 1) actions.add(new RoadOptionsScreen.Action("traffic.overlap", () -> {
			List<RoadOptionsScreen.Action> choices = new ArrayList<>();
			for (Hit candidate : overlaps.subList(0, Math.min(5, overlaps.size()))) {
				TrafficNetwork.Point a = candidate.route.points().get(candidate.segment);
				TrafficNetwork.Point b = candidate.route.points().get(candidate.segment + 1);
				int y = (int)Math.round(a.y() + (b.y() - a.y()) * candidate.fraction);
				class_2561 label = tr("traffic.overlap.road", tr("traffic.grade." + candidate.route.grade().id),
						y, candidate.route.id().substring(Math.max(0,
						candidate.route.id().length() - 8)));
				choices.add(new RoadOptionsScreen.Action(label, () -> {
					// Picking a candidate makes it the only selection and reopens this menu for
					// it.
					selected.clear(); selected.add(candidate.route.id()); options(candidate);
				}));
			}
			field_22787.method_1507(RoadOptionsScreen.actions(this, choices));
		}));
		actions.add(new RoadOptionsScreen.Action("traffic.delete", this::delete));
		field_22787.method_1507(RoadOptionsScreen.actions(this, actions));
	}
	/**
	 * prepareMerge runs inside attempt, so a merge that cannot be prepared becomes a status
	 * message. After confirmation the gap is shown with one decimal, and either answer returns to
	 * this screen.
	 */
	private void merge() {
		attempt(() -> {
			RoadDocument.Merge merge = document.prepareMerge(Set.copyOf(selected));
			field_22787.method_1507(new net.minecraft.class_410(yes -> {
				field_22787.method_1507(this);
				if (yes) { document.merge(merge); pruneSelection(); refreshButtons(); }
			}, tr("traffic.merge"), tr("traffic.merge.confirm", String.format(java.util.Locale.ROOT,
				"%.1f", merge.gap()))));
		});
	}
	/** Starts in-world fine adjustment of the single selected node of the repaired road. */
	private void adjustNode() {
		if (repairId == null || nodes.size() != 1 || TrafficClient.active == null) return;
		String id = repairId;
		int index = nodes.iterator().next();
		TrafficNetwork.Point point = document.road(id).points().get(index);
		TrafficClient.active.beginNodeAdjustment(this, world, point, replacement -> {
			// The callback moves the point and recentres the map on its new position.
			document.move(id, index, replacement);
			centerX = replacement.x();
			centerZ = replacement.z();
			show("traffic.node.adjusted");
		});
	}
	private void delete() {
		if (selected.isEmpty()) return;
		Set<String> remove = Set.copyOf(selected);
		// The ids are copied first, because pruneSelection changes selected during the delete.
		document.delete(remove); pruneSelection(); refreshButtons();
	}

	@Override
	public void method_25419() {
		// The ambient editor cannot close during an import, and unsaved edits ask for confirmation
		// first.
		if (ambient != null) {
			if (importing) return;
			ambient.finishStroke();
			if (!ambient.dirty()) field_22787.method_1507(parent);
			else field_22787.method_1507(new net.minecraft.class_410(discard ->
				field_22787.method_1507(discard ? parent : this), tr("traffic.discard"),
				tr("traffic.ambient.discard")));
			return;
		}
		// Any running survey is cancelled before returning to the parent.
		if (!document.dirty()) { invalidateScan(); field_22787.method_1507(parent); return; }
		field_22787.method_1507(new net.minecraft.class_410(discard -> {
			if (discard) { invalidateScan(); field_22787.method_1507(parent); }
			else field_22787.method_1507(this);
		}, tr("traffic.discard"), tr("traffic.discard.detail")));
	}
	@Override public void method_25432() {
		// Closes any open stroke, so paint in progress is recorded before the terrain renderer is
		// reset.
		if (ambient != null) ambient.finishStroke();
		terrain.reset(field_22787);
		super.method_25432();
	}

	@Override public boolean method_25421() { return false; }

	/**
	 * Draws background and terrain first, then fades at the top and bottom and the title. Overlays
	 * are limited to the map rectangle, and the finally block ends that clip even if drawing
	 * throws. Widgets follow, and the item icons go last so they sit on their buttons.
	 */
	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		graphics.method_25294(0, 0, field_22789, field_22790,
				NavigationMap.palette(field_22787).background());
		drawTerrain(graphics);
		graphics.method_25296(0, 0, field_22789, mapTop + 13, 0xEE16202C, 0x16202C);
		graphics.method_25296(0, mapBottom - 12, field_22789, field_22790, 0x16202C, 0xFC16202C);
		graphics.method_27534(field_22793, field_22785, field_22789 / 2, 6, 0xFFFFFF);
		graphics.method_44379(8, mapTop, field_22789 - 8, mapBottom);
		try {
			if (ambient != null) {
				drawAmbient(graphics, mouseX, mouseY);
			} else {
				drawRoadOverlay(graphics);
				if (TrafficClient.active != null) {
					NavigationMap.View view = new NavigationMap.View(0, 0, field_22789, field_22790,
							wx(field_22789 * .5), wz(field_22790 * .5), scale);
					// Place names are left out in cave mode.
					if (!cave) TrafficClient.active.navigation().drawNames(graphics, view, true);
				}
			}
		} finally { graphics.method_44380(); }
		if (ambient != null) {
			graphics.method_25303(field_22793, field_22793.method_27523(status.getString(),
				field_22789 - 16), 8, field_22790 - 49, 0xFFEEE2BD);
			class_2561 track = tr(ambient.audio(ambientSlot) == null ? "traffic.ambient.unbound"
				: "traffic.ambient.assigned", tr("traffic.ambient.color." + ambientSlot));
			graphics.method_25303(field_22793,
				field_22793.method_27523(track.getString() + (ambient.dirty() ? " *" : ""),
				field_22789 - 16), 8, field_22790 - 36, 0xFFCCCCCC);
			super.method_25394(graphics, mouseX, mouseY, delta);
			for (Icon icon : icons)
				graphics.method_51427(icon.item, icon.button.method_46426() + 2, icon.button.method_46427() + 2);
			return;
		}
		// The grade legend is laid out left to right with 12 pixels between labels.
		int legend = 8;
		for (RoadDocument.Grade grade : RoadDocument.Grade.values()) {
			class_2561 label = tr("traffic.grade." + grade.id);
			graphics.method_27535(field_22793, label, legend, field_22790 - 53, grade.color);
			legend += field_22793.method_27525(label) + 12;
		}
		graphics.method_25303(field_22793, field_22793.method_27523(status.getString(), field_22789 - 16),
				8, field_22790 - 43, 0xFFEEE2BD);
		String mouse = "";
		// The cursor readout uses the slice height in cave mode and the terrain height otherwise.
		// Y is left out when that height is unknown.
		if (map(mouseX, mouseY) && field_22787.field_1687 != null) {
			int x = (int)Math.floor(wx(mouseX)), z = (int)Math.floor(wz(mouseY));
			Integer y = cave ? sliceY : surfaceY(x, z);
			mouse = y == null ? String.format(java.util.Locale.ROOT, "   X %d  Z %d", x, z)
					: String.format(java.util.Locale.ROOT, "   X %d  Y %d  Z %d", x, y, z);
		}
		graphics.method_25303(field_22793, field_22793.method_27523(tr("traffic.summary", document.routes().size(),
				selected.size(), document.dirty() ? "*" : "").getString() + mouse, field_22789 - 16),
				8, field_22790 - 33, 0xFFCCCCCC);
		super.method_25394(graphics, mouseX, mouseY, delta);
		for (Icon icon : icons)
			graphics.method_51427(icon.item, icon.button.method_46426() + 2, icon.button.method_46427() + 2);
	}
	/**
	 * Draws from back to front: draft box, routes, scan result, point polyline and numbered hints,
	 * junctions, repair points, and the rubber-band box while button 0 is held.
	 */
	private void drawRoadOverlay(class_332 graphics) {
		if (draft.box != null) box(graphics, sx(draft.box.left()), sy(draft.box.top()),
				sx(draft.box.right()), sy(draft.box.bottom()), 0xFFEFCC69, 0x30EFCC69);
		// During a point drag the preview routes are drawn in place of the document.
		List<RoadDocument.Route> displayed = dragPreview.isEmpty() ? document.routes() : dragPreview;
		for (RoadDocument.Route r : displayed) drawRoute(graphics, r, selected.contains(r.id()), false);
		if (result != null) for (RoadDocument.Route r : result.routes()) drawRoute(graphics, r, false, true);
		if (mode == Mode.POINTS)
			for (int i = 1; i < draft.hints.size(); ++i) {
				SurfaceSurvey.Hint a = draft.hints.get(i - 1), b = draft.hints.get(i);
				line(graphics, sx(a.x()), sy(a.z()), sx(b.x()), sy(b.z()), 2, 0xFFEFD369);
			}
		// Hints are numbered from 1 in click order.
		for (int i = 0; i < draft.hints.size(); ++i) {
			SurfaceSurvey.Hint p = draft.hints.get(i);
			int x = (int)sx(p.x()), y = (int)sy(p.z());
			graphics.method_25294(x - 3, y - 3, x + 4, y + 4, 0xFFFFD570);
			graphics.method_25303(field_22793, Integer.toString(i + 1), x + 6, y - 4, 0xFFFFE197);
		}
		for (TrafficNetwork.Point point : document.junctions())
			if (atSlice(point.y()) && map(sx(point.x()), sy(point.z())))
				drawNode(graphics, (int)Math.round(sx(point.x())),
						(int)Math.round(sy(point.z())), true, 0xFFF1F7FF);
		if (mode == Mode.REPAIR && repairId != null) drawNodes(graphics);
		if (pressed == 0 && (mode == Mode.AREA || mode == Mode.SELECT))
			box(graphics, originX, originY, pointerX, pointerY, 0xFFE7E7E7, 0x40C1DCF5);
	}
	/** Draws the painted ambient zones and the brush outline under the cursor. */
	private void drawAmbient(class_332 graphics, int mouseX, int mouseY) {
		int cell = AmbientZones.CELL;
		int[] previousY = {Integer.MIN_VALUE};
		int[] acceptedZ = {Integer.MIN_VALUE};
		// Asks only for the grid cells that are visible between the map edges.
		ambient.runs(AmbientZones.grid(wx(8)), AmbientZones.grid(wz(mapTop)),
				AmbientZones.grid(wx(field_22789 - 8)), AmbientZones.grid(wz(mapBottom)),
				(x, z, length, colorIndex) -> {
			int top = (int)Math.floor(sy((double)z * cell));
			// When zoomed out, several grid rows land on the same screen row; only the first one is drawn.
			if (top == previousY[0] && acceptedZ[0] != z) return;
			previousY[0] = top;
			acceptedZ[0] = z;
			int left = (int)Math.floor(sx((double)x * cell));
			int right = (int)Math.floor(sx((double)(x + length) * cell));
			int bottom = (int)Math.floor(sy((double)(z + 1) * cell));
			// Each run is painted with 0x88 alpha over its colour, and made at least one pixel
			// wide and tall so it stays visible when zoomed out.
			graphics.method_25294(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom),
				0x88000000 | AmbientZones.COLORS[colorIndex - 1]);
		});
		// No brush outline is drawn off the map, or on a default slot unless erasing.
		if (!map(mouseX, mouseY) || !erasing && (ambientSlot == 0 || ambientSlot == AmbientZones.SKY)) return;
		// Brush radius in pixels, at least 2. A radius beyond twice the larger screen side is not
		// drawn at all.
		int r = (int)Math.max(2, RADII[radiusIndex] * scale);
		int color = erasing ? 0xFFEEEEEE : 0xFF000000 | AmbientZones.COLORS[ambientSlot - 1];
		if (r > Math.max(field_22789, field_22790) * 2) return;
		// The circle is drawn as 32 chords of π/16 each.
		for (int i = 0; i < 32; ++i) {
			double a = i * Math.PI / 16, b = (i + 1) * Math.PI / 16;
			line(graphics, mouseX + Math.cos(a) * r, mouseY + Math.sin(a) * r,
					mouseX + Math.cos(b) * r, mouseY + Math.sin(b) * r, 1, color);
		}
	}
	private void drawNodes(class_332 graphics) {
		RoadDocument.Route route = document.road(repairId);
		for (int i = 0; i < route.points().size(); ++i) {
			TrafficNetwork.Point p = route.points().get(i);
			if (!atSlice(p.y())) continue;
			int x = (int)Math.round(sx(p.x())), y = (int)Math.round(sy(p.z()));
			// The grabbed point follows the pointer while the button is held.
			if (i == movingNode && pressed >= 0) { x = (int)pointerX; y = (int)pointerY; }
			if (map(x, y)) drawNode(graphics, x, y, document.junction(p),
					nodes.contains(i) ? 0xFFFFBB58 : 0xFFF1F7FF);
		}
	}
	/**
	 * A junction is drawn as a dark diamond of radius 6 with an inner diamond two pixels smaller.
	 * Other points are small plus shapes with a dark outline.
	 */
	private static void drawNode(class_332 graphics, int x, int y, boolean junction, int color) {
		if (junction)
			for (int row = -6; row <= 6; ++row) {
				int span = 6 - Math.abs(row);
				graphics.method_25294(x - span, y + row, x + span + 1, y + row + 1, 0xFF172833);
				if (span >= 2) graphics.method_25294(x - span + 2, y + row, x + span - 1, y + row + 1, color);
			}
		else {
			graphics.method_25294(x - 2, y - 3, x + 3, y + 4, 0xFF172833);
			graphics.method_25294(x - 3, y - 2, x + 4, y + 3, 0xFF172833);
			graphics.method_25294(x - 2, y - 1, x + 3, y + 2, color);
			graphics.method_25294(x - 1, y - 2, x + 2, y + 3, color);
		}
	}
	/**
	 * Outside cave mode everything passes. With sliceY 40, heights 38 through 42 pass.
	 */
	private boolean atSlice(double y) { return !cave || Math.abs(y - sliceY) <= 2; }
	/**
	 * Passes when the segment's height range overlaps slice ± 2, even if both ends lie outside it.
	 */
	private boolean inSlice(TrafficNetwork.Point a, TrafficNetwork.Point b) {
		return !cave || Math.min(a.y(), b.y()) <= sliceY + 2 && Math.max(a.y(), b.y()) >= sliceY - 2;
	}
	/**
	 * Disabled routes are grey and previews use a fixed colour. In cave mode a sloped segment is
	 * cut to its in-slice part: for a.y 30, b.y 50 and slice 40, low is 0.4 and high is 0.6.
	 */
	private void drawRoute(class_332 graphics, RoadDocument.Route route, boolean selected, boolean preview) {
		int color = preview ? 0xFFEEDD75 : route.enabled() ? route.grade().color : 0xFF898989;
		List<TrafficNetwork.Point> points = route.points();
		double remaining = 12;
		for (int i = 1; i < points.size(); ++i) {
			TrafficNetwork.Point a = points.get(i - 1), b = points.get(i);
			if (!inSlice(a, b)) continue;
			if (cave && a.y() != b.y()) {
				double low = (sliceY - 2 - a.y()) / (b.y() - a.y());
				double high = (sliceY + 2 - a.y()) / (b.y() - a.y());
				TrafficNetwork.Point start = along(a, b, Math.max(0, Math.min(low, high)));
				b = along(a, b, Math.min(1, Math.max(low, high)));
				a = start;
			}
			double x = sx(a.x()), y = sy(a.z()), xx = sx(b.x()), yy = sy(b.z());
			double distance = Math.hypot(xx - x, yy - y);
			boolean visible = Math.max(x, xx) >= 8 && Math.min(x, xx) <= field_22789 - 8
					&& Math.max(y, yy) >= mapTop && Math.min(y, yy) <= mapBottom;
			if (visible) {
				if (selected) line(graphics, x, y, xx, yy, 6, 0xFF161C27);
				line(graphics, x, y, xx, yy, selected ? 3 : 2, color);
			}
			// Arrowheads are spaced 72 pixels apart, starting 12 pixels in. remaining carries the
			// spacing across segments.
			if (route.direction() == RoadDocument.Direction.BOTH || distance == 0) continue;
			if (visible && remaining < distance) {
				double angle = Math.atan2(yy - y, xx - x)
						+ (route.direction() == RoadDocument.Direction.REVERSE ? Math.PI : 0);
				for (double at = remaining; at < distance; at += 72) {
					double mx = x + (xx - x) * at / distance, my = y + (yy - y) * at / distance;
					if (!map(mx, my)) continue;
					for (int sign : new int[] {-1, 1}) {
						// Each barb is 6 pixels long at 2.48 radians from the direction of travel.
						double tail = angle + sign * 2.48;
						line(graphics, mx, my, mx + 6 * Math.cos(tail), my + 6 * Math.sin(tail),
								2, 0xFFEBE5DF);
					}
				}
			}
			// With remaining 12 and a 100-pixel segment, arrows fall at 12 and 84. The next value
			// is (12 - 100) % 72 = -16, plus 72 gives 56, which keeps the 72-pixel spacing across
			// the joint.
			remaining = (remaining - distance) % 72;
			if (remaining < 0) remaining += 72;
		}
	}
	/**
	 * Linear interpolation between a and b. t 0 gives a and t 1 gives b.
	 */
	private static TrafficNetwork.Point along(TrafficNetwork.Point a,
			TrafficNetwork.Point b, double t) {
		return new TrafficNetwork.Point(a.x() + (b.x() - a.x()) * t,
				a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
	}
	/**
	 * Draws a rotated rectangle from the start point. Lines shorter than a quarter pixel are
	 * skipped. Weight 3 covers -1 to 2 across the line.
	 */
	private static void line(class_332 g, double x, double y, double xx, double yy,
			int weight, int color) {
		double length = Math.hypot(xx - x, yy - y);
		if (length < .25) return;
		class_4587 pose = g.method_51448();
		pose.method_22903();
		pose.method_22904(x, y, 0);
		pose.method_22907(class_7833.field_40718.rotation((float)Math.atan2(yy - y, xx - x)));
		g.method_25294(0, -weight / 2, (int)Math.ceil(length), weight - weight / 2, color);
		pose.method_22909();
	}
	private static void box(class_332 g, double x, double y, double xx, double yy,
			int border, int fill) {
		// Corners are truncated to ints, and either corner order works.
		int left = (int)Math.min(x, xx), right = (int)Math.max(x, xx);
		int top = (int)Math.min(y, yy), bottom = (int)Math.max(y, yy);
		g.method_25294(left, top, right, bottom, fill);
		g.method_49601(left, top, right - left, bottom - top, border);
	}
	/**
	 * Uses the loaded chunk's heightmap first and the saved map tile second. Integer.MIN_VALUE in
	 * a tile and a missing tile both give null. The shift and mask give chunk and local
	 * coordinates for negative values too: x -1 is chunk -1, local 15.
	 */
	private Integer surfaceY(int x, int z) {
		net.minecraft.class_2818 chunk = WorldAccess.loaded(field_22787.field_1687, x >> 4, z >> 4);
		if (chunk != null)
			return chunk.method_12005(net.minecraft.class_2902.class_2903.field_13202, x & 15, z & 15);
		SavedMap.Tile tile = savedMap == null ? null : savedMap.tile(x, z);
		if (tile == null || tile == SavedMap.MISSING) return null;
		int y = tile.heights()[tile.index(x, z)];
		return y == Integer.MIN_VALUE ? null : y;
	}
	private void drawTerrain(class_332 graphics) {
		if (field_22787.field_1687 == null) return;
		TrafficClient active = TrafficClient.active;
		NavigationMap navigation = active == null ? null : active.navigation();
		NavigationMap.View view = new NavigationMap.View(0, 0, field_22789, field_22790,
				wx(field_22789 * .5), wz(field_22790 * .5), scale);
		// Cave mode always uses this screen's own terrain with the slice. Otherwise the active
		// navigation terrain is used, with its satellite setting, if one exists.
		if (cave) terrain.draw(graphics, field_22787, savedMap, view, true, sliceY);
		else if (navigation != null)
			navigation.terrain().draw(graphics, field_22787, navigation.saved(), view,
					navigation.satellite);
		else terrain.draw(graphics, field_22787, savedMap, view, true);
	}
}
