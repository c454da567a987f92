/*
 * Settings screen whose buttons and sliders write straight into traffic.settings and
 * traffic.previewLights, lets the user step through exported road files or drop one file on the
 * screen to install it, and opens editors for the current world. Settings controls only set dirty,
 * and method_25432 saves them when dirty is set. Dropped files are inspected off the game thread
 * and the result comes back through game.execute before any screen state changes. status holds the
 * latest message and is drawn near the bottom, replaced by a view-distance warning while it is
 * empty.
 */
package priteno.traffic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_7919;

/** Dashboard for traffic settings and for installing and selecting exported road files. */
final class TrafficScreen extends TrafficMenu {
    private final class_437 parent;
    /**
     * Read once when the screen is constructed; later changes to TrafficClient.active are not seen
     * by this screen.
     */
    private final TrafficClient traffic = TrafficClient.active;
    private List<Path> exports = List.of();
    /**
     * Export chosen in studio mode; null when there are no exports.
     */
    private Path selected;
    private int left;
    private int top;
    private int panelWidth;
    /**
     * Empty text means no message, which lets method_25394 show the view-distance warning instead.
     */
    private class_2561 status = class_2561.method_43473();
    /**
     * Set by each control that changes a saved setting; cleared only after a successful save.
     */
    private boolean dirty;
    
    TrafficScreen(class_437 parent) {
        super(RoadEditorScreen.tr("category.priteno_traffic"));
        this.parent = parent;
        this.selected = null;
    }

    @Override
    protected void method_25426() {
        // refreshFiles runs first so selected is settled before any widget or label reads it.
        refreshFiles();
        // The panel is at most 376 wide with 12 of margin on each side and is centred; top centres
        // a 305-high block but stays at least 7. Example: width 500 gives panelWidth 376, left 62,
        // half 185.
        panelWidth = Math.min(field_22789 - 24, 376);
        left = (field_22789 - panelWidth) / 2;
        top = Math.max(7, (field_22790 - 305) / 2);
        int half = (panelWidth - 6) / 2;
        method_37063(class_4185.method_46430(toggleLabel(), button -> {
            traffic.settings.enabled = !traffic.settings.enabled; dirty = true;
            button.method_25355(toggleLabel());
        }).method_46434(left, top + 26, half, 20).method_46431());
        // Density slider maps 0..1 to 0..200 percent, e.g. 0.5 stores 100; method_25344 writes the
        // rounded value and method_25346 redraws the label from the setting.
        method_37063(new class_357(left + half + 6, top + 26, half, 20, densityLabel(),
        traffic.settings.percent / 200.0) {
            @Override protected void method_25346() { method_25355(densityLabel()); }
            @Override protected void method_25344() {
                traffic.settings.percent = (int) Math.round(field_22753 * 200.0);
                dirty = true;
            }
        });
        // The preview flag lives on traffic rather than settings, so it does not set dirty and is
        // not saved by this screen.
        method_37063(class_4185.method_46430(previewLabel(), button -> {
            traffic.previewLights = !traffic.previewLights;
            button.method_25355(previewLabel());
        }).method_46434(left, top + 51, half, 20).method_46431());
        // Start-range slider scales by MAX_START_CHUNKS and rounds to whole chunks.
        method_37063(new class_357(left + half + 6, top + 51, half, 20, rangeLabel(),
                traffic.settings.startChunks / (double) TrafficFiles.Settings.MAX_START_CHUNKS) {
            @Override protected void method_25346() { method_25355(rangeLabel()); }
            @Override protected void method_25344() {
                traffic.settings.startChunks = (int) Math.round(field_22753 * TrafficFiles.Settings.MAX_START_CHUNKS);
                dirty = true;
            }
        });
        // Switches between the editor and studio sources; if changeSource throws, only status
        // reports it and the label is not updated.
        method_37063(class_4185.method_46430(sourceLabel(), b -> {
            try {
                traffic.changeSource(!traffic.settings.editor);
                b.method_25355(sourceLabel()); method_41843();
            } catch (IOException e) {
                status = RoadEditorScreen.tr("traffic.source.error");
            }
        }).method_46434(left, top + 76, half, 20).method_46431());
        class_4185 editor = class_4185.method_46430(
                class_2561.method_43471("traffic.editor.open"), b -> openEditor())
                .method_46434(left + half + 6, top + 76, half, 20).method_46431();
        // The editor button is enabled only in editor mode with a world folder; openEditor
        // rechecks both because this flag is fixed when the widgets are built.
        editor.field_22763 = traffic.settings.editor && TrafficClient.worldFolder(field_22787) != null;
        method_37063(editor);
        button(RoadEditorScreen.tr("traffic.birds.open"), left, top + 101, half,
                () -> field_22787.method_1507(new BirdOptionsScreen(this)));
        class_4185 ambient = class_4185.method_46430(RoadEditorScreen.tr("traffic.ambient.open"),
                b -> openAmbient()).method_46434(left + half + 6, top + 101, half, 20).method_46431();
        // The ambient and map buttons likewise need a world folder.
        ambient.field_22763 = TrafficClient.worldFolder(field_22787) != null;
        ambient.method_47400(class_7919.method_47407(RoadEditorScreen.tr("traffic.sound_hint")));
        method_37063(ambient);
        button(RoadEditorScreen.tr("traffic.custom_vehicle.title"), left, top + 126, half,
                () -> field_22787.method_1507(new CustomVehicleScreen(this)));
        class_4185 map = class_4185.method_46430(RoadEditorScreen.tr("traffic.map.manage"),
                b -> field_22787.method_1507(
                        new NavigationScreen(traffic.navigation(), null, this)))
                .method_46434(left + half + 6, top + 126, half, 20).method_46431();
        map.field_22763 = TrafficClient.worldFolder(field_22787) != null;
        method_37063(map);
        // Minimap toggle marks dirty so the choice is saved.
        method_37063(class_4185.method_46430(minimapLabel(), b -> {
            traffic.settings.minimap = !traffic.settings.minimap; dirty = true;
            b.method_25355(minimapLabel());
        }).method_46434(left, top + 252, half, 20).method_46431());
        // Clearance runs from 1 to 32 half-block steps.
        int clearanceSteps = 31;
        // Slider value is (clearance - 1) / 31; e.g. moving it to 0.5 stores 1 + round(15.5) = 17
        // half-steps, shown as 8.5.
        method_37063(new class_357(left + half + 6, top + 252, half, 20, clearanceLabel(),
                (traffic.settings.pedestrianClearance - 1) / (double) clearanceSteps) {
            @Override protected void method_25346() { method_25355(clearanceLabel()); }
            @Override protected void method_25344() {
                traffic.settings.pedestrianClearance = 1
                    + (int) Math.round(field_22753 * clearanceSteps);
                dirty = true;
            }
        });
        // Arrows for cycling exports appear only in studio mode; move also ignores calls in editor
        // mode.
        if (!traffic.settings.editor) {
            button(class_2561.method_43470("‹"), left, top + 178, 24, () -> move(-1));
            button(class_2561.method_43470("›"), left + panelWidth - 24, top + 178, 24,
                    () -> move(1));
        }
        button(RoadEditorScreen.tr("traffic.files.open"), left, top + 202, half,
                this::openFolder);
        button(RoadEditorScreen.tr("traffic.files.copy"), left + half + 6, top + 202, half,
                this::copyPath);
        // After reloading, status says refreshed when no file is current and reloading otherwise.
        button(RoadEditorScreen.tr("traffic.files.reload"), left, top + 228, half, () -> {
            traffic.reload(); refreshFiles();
            status = traffic.currentFile() == null
                    ? RoadEditorScreen.tr("traffic.files.refreshed")
                    : RoadEditorScreen.tr("traffic.files.reloading");
        });
        button(RoadEditorScreen.tr("traffic.files.done"), left + half + 6, top + 228, half,
                this::method_25419);
    }

    /**
     * The stored value counts half blocks: 7 shows as 3.5 and 8 as 4.
     */
    private class_2561 clearanceLabel() {
        int steps = traffic.settings.pedestrianClearance;
        String blocks = steps % 2 == 0 ? Integer.toString(steps / 2)
                : (steps / 2) + ".5";
        return RoadEditorScreen.tr("traffic.pedestrians.clearance", blocks);
    }

    private class_2561 minimapLabel() {
        return RoadEditorScreen.tr(traffic.settings.minimap
                ? "traffic.map.minimap_on" : "traffic.map.minimap_off");
    }
    
    private class_2561 sourceLabel() {
        return class_2561.method_43471(traffic.settings.editor
                ? "traffic.source.editor" : "traffic.source.studio");
    }

    /**
     * Opens the road editor on this world's editor source file; a read failure keeps this screen
     * open and puts the message in status.
     */
    private void openEditor() {
        String world = TrafficClient.worldFolder(field_22787);
        if (!traffic.settings.editor || world == null) return;
        Path file = TrafficFiles.sourcePath(world, true);
        try {
            field_22787.method_1507(new RoadEditorScreen(this, world, file,
                    RoadDocument.read(file, world)));
        } catch (IOException error) {
            status = RoadEditorScreen.tr("traffic.files.editor_error", error.getMessage());
        }
    }

    /**
     * Opens the same editor screen on the ambient zones read from a directory under the path from
     * method_27050; an IOException goes to status.
     */
    private void openAmbient() {
        String world = TrafficClient.worldFolder(field_22787);
        if (world == null) return;
        Path root = field_22787.method_1576().method_27050(class_5218.field_24188);
        try {
            Path directory = AmbientZones.directory(root);
            field_22787.method_1507(new RoadEditorScreen(this, world, directory,
                    AmbientZones.read(directory)));
        } catch (IOException error) {
            status = RoadEditorScreen.tr("traffic.files.editor_error", error.getMessage());
        }
    }

    /**
     * Helper for 20-high buttons whose action does not need the button itself.
     */
    private void button(class_2561 title, int x, int y, int w, Runnable action) {
        method_37063(class_4185.method_46430(title, b -> action.run())
                .method_46434(x, y, w, 20).method_46431());
    }

    private class_2561 toggleLabel() { return RoadEditorScreen.tr(traffic.settings.enabled ? "traffic.master.on" : "traffic.master.off"); }
    private class_2561 previewLabel() { return RoadEditorScreen.tr(traffic.previewLights ? "traffic.preview.on" : "traffic.preview.off"); }
    private class_2561 rangeLabel() { return RoadEditorScreen.tr("traffic.master.start_chunks", traffic.settings.startChunks); }
    private class_2561 densityLabel() { return RoadEditorScreen.tr("traffic.master.density", traffic.settings.percent); }

    /**
     * Keeps selected while it is still among the exports; otherwise it prefers this world's studio
     * source file, then the first export, then null. If listing fails, exports and selected keep
     * their old values because the assignment never happens.
     */
    private void refreshFiles() {
        try {
            exports = TrafficFiles.exports(); 
            if (selected == null || !exports.contains(selected)) {
                String world = TrafficClient.worldFolder(field_22787);
                Path file = world == null ? null : TrafficFiles.sourcePath(world, false);
                selected = file != null && exports.contains(file) ? file
                        : exports.isEmpty() ? null : exports.get(0);
            }
        } catch (IOException e) {
            status = RoadEditorScreen.tr("traffic.files.read_error");
        }
    }

    /**
     * Wraps with floorMod: with 3 exports, index 0 moving -1 lands on 2; a selected that is not in
     * the list restarts at index 0.
     */
    private void move(int direction) {
        if (traffic.settings.editor || exports.isEmpty()) return;
        int at = exports.indexOf(selected);
        selected = exports.get(at < 0 ? 0 : Math.floorMod(at + direction, exports.size()));
    }

    /**
     * Uses the active folder when there is no file to copy.
     */
    private void copyPath() {
        Path path = traffic.settings.editor ? traffic.currentFile() : selected;
        if (path == null) path = activeFolder();
        field_22787.field_1774.method_1455(path.toAbsolutePath().toString());
        status = RoadEditorScreen.tr("traffic.files.copied");
    }

    /**
     * Creates the folder first so opening a folder that does not exist yet still works.
     */
    private void openFolder() {
        try {
            Files.createDirectories(activeFolder());
            class_156.method_668().method_673(activeFolder().toUri());
        } catch (IOException e) {
            status = RoadEditorScreen.tr("traffic.files.open_error");
        }
    }

    /**
     * Editor mode uses an editor subfolder of TrafficFiles.folder().
     */
    private Path activeFolder() {
        return traffic.settings.editor ? TrafficFiles.folder().resolve("editor")
                : TrafficFiles.folder();
    }

    /**
     * Dropped files are accepted only in studio mode and only one at a time.
     */
    @Override public void method_29638(List<Path> paths) {
        if (traffic.settings.editor) {
            status = RoadEditorScreen.tr("traffic.source.require_studio");
            return;
        }
        if (paths.size() != 1) {
            status = RoadEditorScreen.tr("traffic.files.single");
            return;
        }
        status = RoadEditorScreen.tr("traffic.files.checking");
        class_310 game = field_22787;
        // Inspection runs on the common pool; the IOException is wrapped so the future completes
        // exceptionally, and the handler takes its message from the cause when there is one.
        CompletableFuture.supplyAsync(() -> {
            try { return TrafficFiles.inspect(paths.get(0)); }
            catch (IOException error) { throw new UncheckedIOException(error); }
        }).whenComplete((request, error) -> game.execute(() -> {
            // Results that arrive after the user has left this screen are dropped.
            if (game.field_1755 != this) return;
            if (error != null) {
                status = RoadEditorScreen.tr("traffic.files.editor_error",
                        error.getCause() == null ? error.getMessage() : error.getCause().getMessage());
                return;
            }
            // Asks before overwriting only when a different file already sits at the target;
            // installing a file onto its own target goes straight through without replace.
            if (Files.exists(request.target()) && !request.source().toAbsolutePath().normalize()
                    .equals(request.target().toAbsolutePath().normalize())) {
                field_22787.method_1507(new class_410(confirmed -> {
                    // The confirm screen replaced this one, so this screen is reopened before
                    // installing in either case.
                    field_22787.method_1507(this);
                    if (confirmed) install(request, true);
                }, RoadEditorScreen.tr("traffic.files.replace"),
                        class_2561.method_43470(request.target().getFileName().toString())));
            } else install(request, false);
        }));
    }

    private void install(TrafficFiles.Import request, boolean replace) {
        try {
            // selected points at the new file before refreshFiles so the refresh keeps it; an
            // IOException from installing shows the import error, while refreshFiles handles its
            // own read errors.
            TrafficFiles.install(request, replace); selected = request.target(); refreshFiles();
            traffic.reload(); status = RoadEditorScreen.tr("traffic.files.imported", request.roads());
        } catch (IOException e) {
            status = RoadEditorScreen.tr("traffic.files.import_error");
        }
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws a dark translucent backdrop, the title, the world and load status, the file name
        // trimmed to fit between the arrows, and the feedback line.
        context.method_25294(0, 0, field_22789, field_22790, 0xD0101216);
        context.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xFFFFFF);
        String world = TrafficClient.worldFolder(field_22787);
        class_2561 source = world == null ? RoadEditorScreen.tr("traffic.files.no_world")
                : RoadEditorScreen.tr("traffic.files.world", world);
        // An error takes precedence over loading, and loading over the road count.
        class_2561 loaded = traffic.lastError() != null ? RoadEditorScreen.tr("traffic.files.read_error")
                : traffic.loading() ? RoadEditorScreen.tr("traffic.files.checking")
                : RoadEditorScreen.tr("traffic.files.loaded", traffic.loadedRoads());
        context.method_25303(field_22793, field_22793.method_27523(
                source.getString(), panelWidth), left, top + 151, 0xEEEEEE);
        if (world != null) {
            context.method_27535(field_22793, loaded, left, top + 162,
                    traffic.lastError() != null ? 0xFF7777 : 0xAAAAAA);
        }
        // Editor mode shows the file in use; studio mode shows the selected export.
        Path displayed = traffic.settings.editor ? traffic.currentFile() : selected;
        String file = displayed == null
                ? RoadEditorScreen.tr("traffic.files.none").getString()
                : displayed.getFileName().toString();
        context.method_25300(field_22793, field_22793.method_27523(file, panelWidth - 58),
                field_22789 / 2, top + 184, 0xFFFFFF);
        // When startChunks exceeds the value from field_1690.method_38521(), a fixed warning fills
        // the feedback line, but any status message takes precedence.
        boolean boundaryWarning = traffic.settings.startChunks
                > field_22787.field_1690.method_38521();
        class_2561 feedback = boundaryWarning && status.getString().isEmpty()
                ? class_2561.method_43470("近远景分界高于世界视距，分界处可能出现渲染问题。")
                : status;
        context.method_25303(field_22793, field_22793.method_27523(
                feedback.getString(), panelWidth), left, top + 277,
                0xF5D68E);
        // The hint line is drawn only when the window is tall enough below the panel.
        if (field_22790 >= top + 300) {
            context.method_27535(field_22793, RoadEditorScreen.tr("traffic.sound_hint"),
                    left, top + 290, 0xAAAAAA);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public void method_25432() {
        // Writes settings only when something changed; a failed save is logged and dirty stays
        // set, so a later call tries again.
        if (!dirty) return;
        try {
            traffic.settings.save(); dirty = false;
        } catch (IOException e) {
            TrafficClient.LOG.warn("Could not save traffic settings", e);
        }
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
