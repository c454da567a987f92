/*
 * Shows a full-screen map that the user can pan, zoom and click to pick pins, edit pins, and
 * outline roads or districts and name them. A set of mode flags (image choice, name entry, shape
 * tools, name management, pin editing, selection) decides which side-panel controls `layout()`
 * rebuilds. Every action changes those flags and then calls `layout()` again, which first copies
 * any typed text into draft strings so a rebuild does not lose it. The mouse handlers turn a press
 * and release without movement into a click, and turn movement into panning. Without a parent
 * screen it acts as a viewer with route and teleport buttons; with a parent it edits pins and
 * names.
 */
package priteno.traffic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

final class NavigationScreen extends TrafficMenu {
    /**
     * Pin shown in the side panel: either a saved pin or a temporary one at the clicked block.
     */
    private final NavigationMap map;
    private final class_304 shortcut;
    private final class_437 parent;
    private NavigationMap.Pin selected;
    /**
     * Saved pin that `selected` came from, or null when the click hit empty ground; it is passed
     * to `map.save` as the entry to replace or delete.
     */
    private NavigationMap.Pin stored;
    private double centerX;
    private double centerZ;
    /**
     * Screen pixels per block: dragging divides by it, and the scale bar shows how many blocks 48
     * pixels cover.
     */
    private double zoom = 0.65;
    /**
     * Press position, used to ignore drags shorter than 3 pixels so a slightly shaky click still
     * counts as a click.
     */
    private double pressX;
    private double pressY;
    /**
     * Set once the view has been centred on the player, so a later init (for example after a
     * resize) keeps the user's pan.
     */
    private boolean centered;
    private boolean dragging;
    private boolean moved;
    private boolean editing;
    private class_342 name;
    private class_342 icon;
    /**
     * Hold the text of the pin inputs between rebuilds, since `layout()` replaces the input
     * widgets.
     */
    private String draftName = "";
    private String draftIcon = "";
    /**
     * Translation key suffix of the message under the panel; empty means no message.
     */
    private String status = "";
    /**
     * Left x of the panel controls, 8 pixels inside the panel background that starts at
     * `windowRight`.
     */
    private int panel;
    private int windowRight;
    private int layerTabLeft;
    /**
     * Bytes of an imported PNG, kept until the pin is saved; while set, the icon text does not
     * have to be a known icon.
     */
    private byte[] importedIcon;
    private boolean choosingImage;
    private class_342 imagePath;
    /**
     * Points clicked for a district outline or the two ends of a road, capped at 128; a finished
     * road is replaced by its solved path.
     */
    private final ArrayList<TrafficNetwork.Point> boundary = new ArrayList<>();
    private boolean districtTool;
    private boolean roadTool;
    private boolean nameEntry;
    private class_342 placeName;
    private String draftPlaceName = "";
    private boolean managingNames;
    /**
     * Name entries under the last click, best score first; `nameMatch` indexes the one shown.
     */
    private List<NavigationMap.NameEntry> nameMatches = List.of();
    private int nameMatch;

    /**
     * Without a parent the screen runs in viewer mode.
     */
    NavigationScreen(NavigationMap map, class_304 shortcut) {
        this(map, shortcut, null);
    }

    NavigationScreen(NavigationMap map, class_304 shortcut, class_437 parent) {
        super(NavigationMap.tr("title"));
        this.map = map;
        this.shortcut = shortcut;
        this.parent = parent;
    }

    /**
     * Returns to the parent screen, which is null in viewer mode.
     */
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Centres on the player only on the first init that has a player; later inits keep the current
     * view.
     */
    protected void method_25426() {
        if (!centered && field_22787.field_1724 != null) center();
        layout();
    }

    /**
     * Rebuilds every control for the current mode, with one mode per branch and earlier branches
     * winning: image path, place name, shape tool, name management, pin editing, then selection.
     * Example at width 400: windowRight = 400 - min(153, 200) = 247, panel = 255, controls = 400 -
     * 255 - 9 = 136, layerWidth = max(45, min(68, 134)) = 68, layerTabLeft = max(4, min(130, 139))
     * = 130.
     */
    private void layout() {
        // Typed text is saved before the widget references are dropped, so switching modes or
        // rebuilding keeps the drafts.
        if (editing && name != null) {
            draftName = name.method_1882();
            draftIcon = icon.method_1882();
        }
        name = null;
        icon = null;
        if (nameEntry && placeName != null) draftPlaceName = placeName.method_1882();
        placeName = null;
        imagePath = null;
        method_37067();
        windowRight = field_22789 - Math.min(153, field_22789 / 2);
        panel = windowRight + 8;
        int controls = field_22789 - panel - 9;
        int layerWidth = Math.max(45, Math.min(68, (field_22789 - 132) / 2));
        layerTabLeft = Math.max(4, Math.min(field_22789 / 2 - layerWidth - 2, field_22789 - 123 - (layerWidth * 2 + 2)));
        button("normal_layer", layerTabLeft, 6, layerWidth, () -> {
            map.satellite = false;
            layout();
        }, !map.satellite);
        button("satellite_layer", layerTabLeft + layerWidth + 2, 6, layerWidth, () -> {
            map.satellite = true;
            layout();
        }, map.satellite);
        button("center", field_22789 - 120, 6, 71, this::center);
        button("close", field_22789 - 45, 6, 38, this::method_25419);
        // The structure toggle appears only in viewer mode and only when that map and an active
        // client exist.
        if (parent == null && PhysicalStructureMap.available() && TrafficClient.active != null)
            button("physical_structures", 9, field_22790 - 31, 93, this::toggleStructures, TrafficClient.active.settings.physicalMap);
        if (choosingImage) {
            imagePath = method_37063(new class_342(field_22793, panel, 73, controls, 19,
                    NavigationMap.tr("image_path")));
            imagePath.method_1880(4096);
            imagePath.method_47404(NavigationMap.tr("image_path"));
            button("import_image", panel, 100, controls, () -> {
                // `Path.of` throws a runtime exception on malformed text, so a bad path shows the
                // same message as an unreadable image.
                try {
                    importImage(Path.of(imagePath.method_1882().strip()));
                } catch (RuntimeException ignored) {
                    status = "invalid_png";
                }
            });
            button("cancel", panel, 124, controls, () -> {
                choosingImage = false;
                status = "";
                layout();
            });
            method_48265(imagePath);
            return;
        }
        if (nameEntry) {
            placeName = method_37063(new class_342(field_22793, panel, 74, controls, 19,
                    NavigationMap.tr("place_name")));
            placeName.method_1880(48);
            placeName.method_1852(draftPlaceName);
            button("save_name", panel, 100, controls, this::saveName);
            button("cancel", panel, 123, controls, this::cancelName);
            return;
        }
        if (districtTool || roadTool) {
            button("finish_shape", panel, 79, controls, this::finishShape);
            button("cancel", panel, 103, controls, this::cancelName);
            return;
        }
        // The name tools appear only in editor mode; in management mode the active button shows a
        // check mark.
        if (parent != null) {
            button("name_road", 9, field_22790 - 31, 82, () -> startName(false));
            button("name_district", 94, field_22790 - 31, 82, () -> startName(true));
            button("manage_names", 179, field_22790 - 31, 82, this::toggleNameManagement, managingNames);
        }
        if (managingNames) {
            // In management mode with nothing picked, the panel gets no buttons.
            if (currentName() == null) return;
            button("rename_name", panel, 79, controls, this::renameName);
            button("delete_name", panel, 103, controls, this::deleteName);
            // Cycles through overlapping matches with wrap-around; with 3 matches the index goes
            // 0, 1, 2, 0.
            if (nameMatches.size() > 1) button("next_name", panel, 127, controls, () -> {
                nameMatch = (nameMatch + 1) % nameMatches.size();
                status = "";
                layout();
            });
            return;
        }
        if (editing) {
            name = method_37063(new class_342(field_22793, panel, 80, controls, 19,
                    NavigationMap.tr("name")));
            name.method_1880(48);
            name.method_1852(draftName);
            icon = method_37063(new class_342(field_22793, panel, 114, controls, 19,
                    NavigationMap.tr("icon")));
            icon.method_1880(128);
            icon.method_1852(draftIcon);
            button("icon_next", panel, 137, controls, () -> {
                // An unknown icon text gives index -1, so the next icon is the first one; clearing
                // the imported bytes lets the preset replace it.
                int next = NavigationMap.ICONS.indexOf(icon.method_1882());
                importedIcon = null;
                icon.method_1852(NavigationMap.ICONS.get((next + 1) % NavigationMap.ICONS.size()));
            });
            button("import_image", panel, 160, controls, () -> {
                choosingImage = true;
                status = "";
                layout();
            });
            // Splits the row into two buttons with a 3 pixel gap; for controls = 136, half = 66
            // and 66 + 3 + 66 = 135.
            int half = (controls - 3) / 2;
            button("save", panel, 183, half, this::savePin);
            button("cancel", panel + half + 3, 183, half, () -> {
                editing = false;
                status = "";
                layout();
            });
            return;
        }
        // Viewer mode offers guidance to the selection; editor mode offers to pin a fresh spot or
        // edit a saved pin, and moves `y` down one 24 pixel row per button shown.
        if (selected != null) {
            int y = 79;
            if (parent == null) {
                button("guide", panel, y, controls, () -> {
                    map.navigate(selected);
                    method_25419();
                });
                y += 24;
            } else {
                button(stored == null ? "pin" : "edit", panel, y, controls, this::edit);
                y += 24;
            }
            if (parent == null && field_22787.field_1724 != null && field_22787.field_1724.method_7337()) {
                button("teleport", panel, y, controls, () -> {
                    map.teleport(field_22787, selected);
                    method_25419();
                });
                y += 24;
            }
            // Deleting passes null as the replacement; on failure the selection stays so the user
            // can retry.
            if (parent != null && stored != null) button("delete", panel, y, controls, () -> {
                if (map.save(stored, null)) {
                    stored = null;
                    selected = null;
                    status = "";
                    layout();
                } else status = "write_failed";
            });
        }
        if (parent == null && map.destination != null) button("clear_route", panel,
                field_22790 - 45, controls, () -> {
            map.navigate(null);
            layout();
        });
    }

    /**
     * Ignored while a pin is being edited. Clears the selection, name management and old points so
     * the panel shows only the shape buttons.
     */
    private void startName(boolean district) {
        if (editing) return;
        managingNames = false;
        nameMatches = List.of();
        selected = null;
        stored = null;
        boundary.clear();
        districtTool = district;
        roadTool = !district;
        status = "";
        layout();
    }

    /**
     * Leaves every shape and naming mode; `saveName` also calls it after a successful save, so
     * name management itself stays on.
     */
    private void cancelName() {
        districtTool = false;
        roadTool = false;
        nameEntry = false;
        draftPlaceName = "";
        boundary.clear();
        status = "";
        layout();
    }

    /**
     * Does nothing until a district has 3 or more points or a road has exactly 2. A road's two
     * ends are swapped for the path `map.roadBetween` finds, and an empty path keeps the ends and
     * shows a message. Name entry opens only after `layout()` has created the input, which is why
     * focus comes last.
     */
    private void finishShape() {
        if ((districtTool && boundary.size() < 3) || (roadTool && boundary.size() != 2)) return;
        if (districtTool && !CityNames.validDistrict(boundary)) {
            status = "invalid_district";
            return;
        }
        if (roadTool) {
            List<TrafficNetwork.Point> solved = map.roadBetween(boundary.get(0), boundary.get(1));
            if (solved.isEmpty()) {
                status = "no_road";
                return;
            }
            boundary.clear();
            boundary.addAll(solved);
        }
        nameEntry = true;
        draftPlaceName = "";
        status = "";
        layout();
        method_48265(placeName);
    }

    /**
     * An empty label is ignored. A new name saves the drawn points as a district or road. In
     * management mode the current entry is renamed, then the refreshed list is searched by local
     * index and imported key so the renamed entry stays picked, or nothing is picked if it is not
     * found.
     */
    private void saveName() {
        String label = placeName.method_1882().strip();
        if (label.isEmpty()) return;
        if (!managingNames) {
            if (map.saveName(label, boundary, districtTool)) cancelName();
            else status = "write_name_failed";
            return;
        }
        NavigationMap.NameEntry previous = currentName();
        if (!map.updateName(previous, label)) {
            status = "write_name_failed";
            return;
        }
        Optional<NavigationMap.NameEntry> match = map.nameEntries().stream()
                .filter(entry -> entry.localIndex() == previous.localIndex()
                        && Objects.equals(entry.importedKey(), previous.importedKey()))
                .findFirst();
        nameMatches = match.<List<NavigationMap.NameEntry>>map(List::of).orElseGet(List::of);
        nameMatch = 0;
        cancelName();
    }

    private NavigationMap.NameEntry currentName() {
        return nameMatches.isEmpty() ? null : nameMatches.get(nameMatch);
    }

    /**
     * Refused while a pin is being edited; each toggle drops earlier matches and the pin
     * selection.
     */
    private void toggleNameManagement() {
        if (editing) return;
        managingNames = !managingNames;
        nameMatches = List.of();
        nameMatch = 0;
        selected = null;
        stored = null;
        status = "";
        layout();
    }

    /**
     * Prefills the name input with the current label; because `managingNames` stays true, saving
     * takes the rename path.
     */
    private void renameName() {
        NavigationMap.NameEntry entry = currentName();
        if (entry == null) return;
        draftPlaceName = entry.display().name();
        nameEntry = true;
        status = "";
        layout();
        method_48265(placeName);
    }

    /**
     * Asks for confirmation first; whatever the answer, the callback returns to this screen, and
     * on success no entry stays picked.
     */
    private void deleteName() {
        NavigationMap.NameEntry entry = currentName();
        if (entry == null) return;
        field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                if (map.updateName(entry, null)) {
                    nameMatches = List.of();
                    nameMatch = 0;
                    status = "";
                } else status = "write_name_failed";
            }
            field_22787.method_1507(this);
        }, NavigationMap.tr("delete_name"), NavigationMap.tr("delete_name_confirm", entry.display().name())));
    }

    /**
     * A candidate under the click; a lower score ranks higher.
     */
    private record NameHit(NavigationMap.NameEntry entry, double score) {
    }

    /**
     * Scores every name in three tiers. A click on the label box scores its distance from a point
     * 4 pixels below the label centre, up to 90. A click within 8 pixels of the outline scores 100
     * plus that distance. A click inside a district scores 200 plus the distance. Example: 5
     * pixels right of a label's centre row gives hypot(5, 0) = 5, ahead of a road outline 6 pixels
     * away (106).
     */
    private void selectName(NavigationMap.View view, double mouseX, double mouseY) {
        ArrayList<NameHit> hits = new ArrayList<>();
        var mouse = new TrafficNetwork.Point(view.wx(mouseX), 0, view.wz(mouseY));
        for (NavigationMap.NameEntry item : map.nameEntries()) {
            var display = item.display();
            var center = display.center();
            double cx = view.sx(center.x());
            double cz = view.sz(center.z());
            double textX = mouseX - cx;
            double textY = mouseY - cz;
            int labelWidth = field_22793.method_1727(display.name());
            double score;
            if (Math.abs(textX) <= labelWidth / 2.0 + 4.0 && textY >= -3.0 && textY <= 12.0)
                score = Math.min(90, Math.hypot(textX, textY - 4.0));
            else {
                // The outline distance is in blocks, so multiplying by the zoom turns it into
                // screen pixels.
                double edge = outlineDistance(display, mouse) * view.zoom();
                if (edge <= 8.0) score = 100.0 + edge;
                else if (display.district() && display.contains(mouse)) score = 200.0 + edge;
                else continue;
            }
            hits.add(new NameHit(item, score));
        }
        hits.sort(Comparator.comparingDouble(NameHit::score));
        nameMatches = hits.stream().map(NameHit::entry).toList();
        nameMatch = 0;
        status = "";
        layout();
    }

    /**
     * Returns the block distance from the mouse to the nearest outline segment, using the fraction
     * along each segment from `SurfaceSurvey.projection`. Districts start at index 0 so the
     * closing edge from the last point to the first counts; roads start at 1 and stay open. With
     * no segments the result is infinity, which never passes the 8 pixel test.
     */
    private static double outlineDistance(CityNames.Name name, TrafficNetwork.Point mouse) {
        var points = name.points();
        double best = Double.POSITIVE_INFINITY;
        int first = name.district() ? 0 : 1;
        for (int i = first; i < points.size(); i++) {
            var start = points.get(i == 0 ? points.size() - 1 : i - 1);
            var finish = points.get(i);
            double along = SurfaceSurvey.projection(mouse.x(), mouse.z(), start, finish);
            best = Math.min(best, Math.hypot(mouse.x() - start.x() - (finish.x() - start.x()) * along,
                    mouse.z() - start.z() - (finish.z() - start.z()) * along));
        }
        return best;
    }

    private void button(String key, int x, int y, int width, Runnable action) {
        button(key, x, y, width, action, false);
    }

    /**
     * An active button gets a check mark before its text and the highlighted style.
     */
    private void button(String key, int x, int y, int width, Runnable action, boolean selected) {
        class_2561 text = NavigationMap.tr(key);
        if (selected) text = class_2561.method_43470("\u2713 ").method_10852(text);
        method_37063(new MapButton(x, y, width, text, action, selected));
    }

    /**
     * Flips the setting and saves it; if the write fails the flag is flipped back, so memory
     * matches what is on disk.
     */
    private void toggleStructures() {
        var settings = TrafficClient.active.settings;
        settings.physicalMap = !settings.physicalMap;
        try {
            settings.save();
            status = "";
        } catch (IOException ignored) {
            settings.physicalMap = !settings.physicalMap;
            status = "write_failed";
        }
        layout();
    }

    /**
     * Does nothing without a player; otherwise the view centres on the player's x and z.
     */
    private void center() {
        if (field_22787.field_1724 == null) return;
        centerX = field_22787.field_1724.method_23317();
        centerZ = field_22787.field_1724.method_23321();
        centered = true;
    }

    /**
     * The view covers the whole screen, so screen and world coordinates convert through the centre
     * and zoom alone.
     */
    private NavigationMap.View view() {
        return new NavigationMap.View(0, 0, field_22789, field_22790, centerX, centerZ, zoom);
    }

    /**
     * A fresh spot starts with an empty name; the icon comes from the selection. Focus is set
     * after `layout()` has created the name input.
     */
    private void edit() {
        status = "";
        importedIcon = null;
        editing = true;
        draftName = stored == null ? "" : stored.name();
        draftIcon = selected.icon();
        layout();
        method_48265(name);
    }

    /**
     * Needs a non-empty name and either imported bytes or a valid icon text. Imported bytes are
     * stored first so the pin records the name `storeIcon` returns. The new pin replaces `stored`;
     * on success it becomes both stored and selected.
     */
    private void savePin() {
        String title = name.method_1882().strip();
        String image = icon.method_1882().strip();
        if (title.isEmpty() || (importedIcon == null && !NavigationMap.validIcon(image))) {
            status = "invalid_pin";
            return;
        }
        if (importedIcon != null) {
            try {
                image = map.storeIcon(importedIcon);
                importedIcon = null;
                icon.method_1852(image);
            } catch (IOException ignored) {
                status = "write_failed";
                return;
            }
        }
        var pin = new NavigationMap.Pin(selected.x(), selected.z(), title, image);
        if (!map.save(stored, pin)) {
            status = "write_failed";
            return;
        }
        stored = pin;
        selected = pin;
        editing = false;
        status = "";
        layout();
    }

    /**
     * Dropped files are taken only while editing, and only when exactly one file is dropped.
     */
    public void method_29638(List<Path> files) {
        if (editing && files.size() == 1) importImage(files.get(0));
    }

    /**
     * Keeps the image bytes until save, shows the file name in the icon input, and returns from
     * the path chooser; any read or format error only sets the message.
     */
    private void importImage(Path path) {
        try {
            importedIcon = NavigationMap.importIcon(path);
            draftIcon = path.getFileName().toString();
            if (icon != null) icon.method_1852(draftIcon);
            choosingImage = false;
            status = "";
            layout();
        } catch (IOException | RuntimeException ignored) {
            status = "invalid_png";
        }
    }

    /**
     * Widgets get the press first. A left or middle press on the map area starts a possible drag,
     * except while editing a pin or entering a name.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        if (!editing && !nameEntry && (button == 0 || button == 2) && inside(mouseX, mouseY)) {
            pressX = mouseX;
            pressY = mouseY;
            dragging = true;
            moved = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!dragging) return super.method_25403(mouseX, mouseY, button, dx, dy);
        if (!moved && Math.hypot(mouseX - pressX, mouseY - pressY) < 3.0) return true;
        moved = true;
        centerX = clamp(centerX - dx / zoom);
        centerZ = clamp(centerZ - dy / zoom);
        return true;
    }

    /**
     * A release that never moved counts as a click. With a shape tool it adds a clamped world
     * point, and a third road click starts a new road. The second road point finishes the shape
     * automatically. Otherwise the nearest pin within 12 pixels of its block centre is selected,
     * or a temporary pin at the floored block coordinates.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (!dragging) return super.method_25406(mouseX, mouseY, button);
        dragging = false;
        if (!moved && button == 0 && inside(mouseX, mouseY)) {
            var view = view();
            if (roadTool || districtTool) {
                if (roadTool && boundary.size() == 2) boundary.clear();
                if (boundary.size() < 128)
                    boundary.add(new TrafficNetwork.Point(clamp(view.wx(mouseX)), 0, clamp(view.wz(mouseY))));
                if (roadTool && boundary.size() == 2) finishShape();
                return true;
            }
            if (managingNames) {
                selectName(view, mouseX, mouseY);
                return true;
            }
            stored = null;
            double best = 12.0;
            for (NavigationMap.Pin pin : map.pins()) {
                double distance = Math.hypot(view.sx(pin.x() + 0.5) - mouseX, view.sz(pin.z() + 0.5) - mouseY);
                if (distance < best) {
                    stored = pin;
                    best = distance;
                }
            }
            selected = stored == null ? new NavigationMap.Pin((int) Math.floor(clamp(view.wx(mouseX))),
                    (int) Math.floor(clamp(view.wz(mouseY))), NavigationMap.tr("selected").getString(),
                    NavigationMap.ICONS.get(0)) : stored;
            status = "";
            layout();
        }
        // Any release that ends a press handled here is consumed, even after a drag.
        return true;
    }

    /**
     * Both scroll signatures pass the vertical amount to the same zoom logic.
     */
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return zoom(mouseX, mouseY, amount);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return zoom(mouseX, mouseY, vertical);
    }

    /**
     * Each scroll step multiplies the zoom by 1.24, kept within 0.012 to 4.0 (zoom 1 scrolled once
     * gives 1.24). The centre then moves by the change in the world point under the cursor, so
     * that point stays under the cursor.
     */
    private boolean zoom(double mouseX, double mouseY, double amount) {
        if (!inside(mouseX, mouseY)) return false;
        var old = view();
        zoom = Math.max(0.012, Math.min(4.0, zoom * Math.pow(1.24, amount)));
        centerX = clamp(centerX + old.wx(mouseX) - view().wx(mouseX));
        centerZ = clamp(centerZ + old.wz(mouseY) - view().wz(mouseY));
        return true;
    }

    /**
     * Limits world coordinates to plus or minus 29999983 blocks.
     */
    private static double clamp(double value) {
        return Math.max(-29999983.0, Math.min(29999983.0, value));
    }

    /**
     * The map area lies between the top bar (y 31) and the bottom strip (18 pixels). The
     * right-hand side counts only when no panel is shown, so clicks on the panel never reach the
     * map.
     */
    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= 0 && mouseX < field_22789 && mouseY >= 31 && mouseY < field_22790 - 18
                && (mouseX < windowRight || selected == null && currentName() == null && !roadTool && !districtTool);
    }

    /**
     * Escape leaves the innermost mode first: image choice, then shape or name entry, then name
     * management. Enter finishes a shape or saves a name. The open shortcut closes the map only
     * when no text is being typed.
     */
    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (choosingImage && key == GLFW.GLFW_KEY_ESCAPE) {
            choosingImage = false;
            status = "";
            layout();
            return true;
        }
        if ((districtTool || roadTool || nameEntry) && key == GLFW.GLFW_KEY_ESCAPE) {
            cancelName();
            return true;
        }
        if (managingNames && key == GLFW.GLFW_KEY_ESCAPE) {
            toggleNameManagement();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER && (districtTool || roadTool || nameEntry)) {
            if (nameEntry) saveName();
            else finishShape();
            return true;
        }
        if (!editing && !nameEntry && shortcut != null && shortcut.method_1417(key, scancode)) {
            method_25419();
            return true;
        }
        return super.method_25404(key, scancode, modifiers);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787.field_1687 == null || field_22787.field_1724 == null
                || TrafficClient.worldFolder(field_22787) == null) {
            method_25419();
            return;
        }
        var view = view();
        map.draw(field_22787, context, view, selected, true);
        NavigationMap.NameEntry chosenName = currentName();
        if (chosenName != null) {
            var display = chosenName.display();
            // The picked name is traced point to point; a district also gets its closing edge.
            for (int i = 1; i < display.points().size(); i++)
                NavigationMap.segment(context, view, display.points().get(i - 1), display.points().get(i),
                        2, 0xFF61D8FC, false);
            if (display.district()) NavigationMap.segment(context, view,
                    display.points().get(display.points().size() - 1), display.points().get(0),
                    2, 0xFF61D8FC, false);
        }
        for (int i = 1; i < boundary.size(); i++)
            NavigationMap.segment(context, view, boundary.get(i - 1), boundary.get(i),
                    2, 0xFF61D8FC, false);
        // While drawing a district, the edge that would close it is previewed in the thinner,
        // differently styled segment.
        if (districtTool && boundary.size() > 2)
            NavigationMap.segment(context, view, boundary.get(boundary.size() - 1), boundary.get(0),
                    1, 0xFF61D8FC, true);
        // Each clicked point gets a 5 by 5 pixel marker.
        for (var point : boundary) {
            int x = (int) view.sx(point.x());
            int z = (int) view.sz(point.z());
            context.method_25294(x - 2, z - 2, x + 3, z + 3, 0xFF68DEFF);
        }
        context.method_25296(0, 0, field_22789, 38, 0xE9141D2A, 0x00141D2A);
        if (parent != null || PhysicalStructureMap.available()) {
            context.method_25296(0, field_22790 - 35, parent == null ? 109 : 269, field_22790, 0x00101620,
                    0xD9101620);
        }
        // The panel background height follows the mode, so it ends just below the lowest control
        // of that mode.
        if (selected != null || editing || nameEntry || roadTool || districtTool || chosenName != null)
            context.method_25294(windowRight, 33, field_22789, Math.min(field_22790, editing ? 228 : chosenName != null ? 179
                    : nameEntry ? 149 : roadTool || districtTool ? 128 : 155), 0xC512151C);
        // the title is only drawn when the layer tabs leave room for it
        if (layerTabLeft > field_22793.method_27525(method_25440()) + 20) {
            context.method_51439(field_22793, method_25440(), 12, 12, 0xFFF1F6FA, true);
        }
        context.method_51433(field_22793, "N", 16, 42, 0xFFF1F6FA, true);
        // The bar is 48 pixels wide; at the starting zoom 0.65, 48 / 0.65 ≈ 73.8, shown as 74 m,
        // and never less than 1.
        int scale = Math.max(1, (int) Math.round(48.0 / zoom));
        int scaleRight = field_22789 - 15;
        context.method_25294(scaleRight - 48, field_22790 - 18, scaleRight, field_22790 - 17, 0xFFF7FBFF);
        context.method_51433(field_22793, scale + " m", scaleRight - 48, field_22790 - 30, 0xFFF7FBFF, true);
        int textWidth = field_22789 - panel - 10;
        if (selected != null) {
            context.method_51433(field_22793, field_22793.method_27523(selected.name(), textWidth), panel, 39,
                    0xFFF7FBFF, true);
            context.method_51433(field_22793, String.format(Locale.ROOT, "X %d  Z %d", selected.x(), selected.z()),
                    panel, 53, 0xFFCEDCEA, true);
        }
        if (chosenName != null) {
            CityNames.Name display = chosenName.display();
            context.method_51433(field_22793, field_22793.method_27523(display.name(), textWidth), panel, 39,
                    0xFFF7FBFF, true);
            String kind = NavigationMap.tr(display.district() ? "kind_district" : "kind_road").getString();
            // With several overlapping matches, the position is shown, for example 2/3.
            if (nameMatches.size() > 1) kind += "  " + (nameMatch + 1) + "/" + nameMatches.size();
            context.method_51433(field_22793, kind, panel, 53, 0xFFCEDCEA, true);
        } else if (nameEntry)
            context.method_51439(field_22793, NavigationMap.tr(districtTool ? "name_district" : "name_road"),
                    panel, 48, 0xFFF7FBFF, true);
        if (editing && !choosingImage) {
            context.method_51439(field_22793, NavigationMap.tr("name"), panel, 69, 0xFFCEDCEA, true);
            context.method_51439(field_22793, NavigationMap.tr("icon"), panel, 103, 0xFFCEDCEA, true);
        }
        if (!status.isEmpty()) {
            // Places the message below the controls of the current mode, or near the top while a
            // shape tool has only its two buttons.
            int statusY = choosingImage ? 148 : editing ? 207 : nameEntry || chosenName != null ? 153
                    : roadTool || districtTool ? 41 : 153;
            context.method_51440(field_22793, NavigationMap.tr(status), panel, statusY, textWidth, 0xFFF7FBFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * A flat map-style button, 19 pixels high, whose `selected` flag marks the active choice with
     * a stronger fill and an underline.
     */
    private final class MapButton extends class_4185 {
        private final boolean selected;

        MapButton(int x, int y, int width, class_2561 text, Runnable action, boolean selected) {
            super(x, y, width, 19, text, ignored -> action.run(), field_40754);
            this.selected = selected;
        }

        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int left = method_46426();
            int top = method_46427();
            int right = left + method_25368();
            int bottom = top + method_25364();
            boolean focused = method_25367();
            // The active choice wins over focus, and focus wins over the plain fill.
            int fill = selected ? 0xEE31668A : focused ? 0xEC364F66 : 0xD91F3042;
            // A translucent dark rectangle offset by 1 and 2 pixels gives a drop shadow.
            context.method_25294(left + 1, top + 2, right + 1, bottom + 2, 0x600A111B);
            // the lower edge of the gradient keeps the alpha and halves the colour
            context.method_25296(left, top, right, bottom, fill, fill & ~0xFFFFFF | (fill & 0xFEFEFE) >>> 1);
            context.method_49601(left, top, method_25368(), method_25364(),
                    focused ? 0xFFA9D6EF : 0x9C93ACBC);
            if (selected) context.method_25294(left + 1, bottom - 2, right - 1, bottom - 1, 0xFF6CCFFF);
            // The label is trimmed to fit the width minus 8 pixels of padding and centred.
            String label = field_22793.method_27523(method_25369().getString(), method_25368() - 8);
            context.method_25300(field_22793, label, (left + right) / 2, top + 6, 0xFFEFF7FE);
        }
    }
}
