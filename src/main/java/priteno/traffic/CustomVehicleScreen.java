/*
 * Edits the imported custom vehicle library one entry at a time. Arrows step through
 * CustomVehicles.entries(), and three tabs switch between the transform page and the front and
 * rear lamp pages. Text boxes hold the numbers that save turns into a new Options record. The
 * fields index, page, type and automatic carry the selection across widget rebuilds, and select,
 * deletion and import reset them first. Dropping one .bbmodel file imports it, and each change on
 * disk is followed by reloadAssets; messages and errors land in status, drawn near the bottom.
 */
package priteno.traffic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class CustomVehicleScreen extends TrafficMenu {
    private static final String PREFIX = "traffic.custom_vehicle.";
    /**
     * The order matches value(0) to value(7) in save and the Options constructor arguments, so
     * reordering one breaks the mapping.
     */
    private static final String[] TRANSFORM = {"weight", "scale", "along", "up", "side", "pitch", "yaw", "roll"};
    /**
     * Five lamp values in the order of the VehicleRenderer.Socket constructor arguments: x, y, z,
     * width, height.
     */
    private static final String[] LIGHT = {"light_along", "light_up", "light_spacing", "light_width", "light_height"};
    private final class_437 parent;
    /**
     * Boxes of the current page only, in key order; value(i) reads them by position.
     */
    private final List<class_342> fields = new ArrayList<>();
    /**
     * Position in CustomVehicles.entries(), kept in range by the floorMod in select and by the
     * clamp after deletion.
     */
    private int index;
    /**
     * 0 is the transform page, 1 the front lamp page, 2 the rear lamp page.
     */
    private int page;
    private int left;
    private int top;
    private int panel;
    /**
     * Null means not yet read from the entry, so method_25426 loads type and automatic from the
     * saved options.
     */
    private TrafficVehicle.Shape type;
    /**
     * On a lamp page, true means no lamp is stored and compile places it from the model bounds.
     */
    private boolean automatic;
    private class_2561 status = class_2561.method_43473();

    CustomVehicleScreen(class_437 parent) {
        super(RoadEditorScreen.tr(PREFIX + "title"));
        this.parent = parent;
    }

    private CustomVehicles.Entry entry() {
        // Null when the library is empty, which hides every per-entry control.
        return CustomVehicles.entries().isEmpty() ? null : CustomVehicles.entries().get(index);
    }

    @Override
    protected void method_25426() {
        // Text typed so far is captured before the boxes are rebuilt, so a relayout keeps unsaved
        // edits; select and deletion clear fields first so a new entry or page starts from stored
        // values.
        List<String> existing = fields.stream().map(class_342::method_1882).toList();
        fields.clear();
        // The panel is at most 350 wide with 10 pixels spare on each side, and the 244-pixel
        // layout is centred vertically but never above y 4. Example: width 400 gives panel 350 and
        // left 25.
        panel = Math.min(350, field_22789 - 20);
        left = (field_22789 - panel) / 2;
        top = Math.max(4, (field_22790 - 244) / 2);
        CustomVehicles.Entry entry = entry();
        if (entry != null) {
            button(class_2561.method_43470("‹"), left, top + 19, 24, () -> select(-1, 0));
            button(class_2561.method_43470("›"), left + panel - 24, top + 19, 24, () -> select(1, 0));
            // Three tabs share the panel with 4-pixel gaps; panel 350 gives tabs 114 wide.
            int tab = (panel - 8) / 3;
            for (int i = 0; i < 3; i++) {
                int target = i;
                button(RoadEditorScreen.tr(PREFIX + "tab" + i), left + i * (tab + 4), top + 43, tab, () -> select(0, target));
            }
            CustomVehicles.Options options = entry.options();
            class_4185 selector = class_4185.method_46430(class_2561.method_43473(), b -> {
                if (page == 0) {
                    // On the transform page the button cycles through the shapes, wrapping from
                    // the last back to the first.
                    TrafficVehicle.Shape[] types = TrafficVehicle.Shape.values();
                    type = types[(type.ordinal() + 1) % types.length];
                } else {
                    automatic = !automatic;
                }
                b.method_25355(choice());
                // Applies the same flag as when the boxes are created: false only for lamp boxes
                // while automatic, since save ignores their values then.
                fields.forEach(f -> f.method_1888(!automatic || page == 0));
            }).method_46434(left, top + 67, panel, 20).method_46431();
            if (type == null) {
                type = options.type();
                // Page 1 looks at the front lamp and page 2 at the rear; a missing stored socket
                // means automatic placement.
                automatic = page == 1 ? options.front() == null : options.rear() == null;
            }
            selector.method_25355(choice());
            method_37063(selector);
            String[] keys;
            float[] values;
            if (page == 0) {
                keys = TRANSFORM;
                values = new float[]{options.weight(), options.scale(), options.along(), options.up(), options.side(), options.pitch(), options.yaw(), options.roll()};
            } else {
                keys = LIGHT;
                // Reads the compiled lamps rather than the stored ones, so in automatic mode the
                // boxes show the position compile worked out from the bounds.
                VehicleRenderer.Socket lamp = page == 1 ? entry.vehicle().custom.lights().front() : entry.vehicle().custom.lights().rear();
                values = new float[]{lamp.x(), lamp.y(), lamp.z(), lamp.width(), lamp.height()};
            }
            for (int i = 0; i < keys.length; i++) {
                class_342 box = new class_342(field_22793, fieldX(i), fieldY(i), 57, 18, RoadEditorScreen.tr(PREFIX + keys[i]));
                box.method_1880(12);
                // Allows an optional sign, digits and one decimal point; partial input such as "-"
                // or "." passes here but fails Float.parseFloat, which save reports as a number
                // error.
                box.method_1890(s -> s.matches("[-+]?\\d*(\\.\\d*)?"));
                // Carried text is reused only when the box count matches, for example 8 transform
                // keys against 5 lamp keys; otherwise the stored value is shown with three
                // decimals.
                box.method_1852(existing.size() == keys.length ? existing.get(i) : String.format(Locale.ROOT, "%.3f", values[i]));
                box.method_1888(page == 0 || !automatic);
                fields.add(method_37063(box));
            }
        }
        // Folder and done buttons show even with no entries, so a first model can still be added.
        int half = (panel - 4) / 2;
        button(RoadEditorScreen.tr(PREFIX + "folder"), left, top + 207, half, this::openFolder);
        button(RoadEditorScreen.tr("traffic.files.done"), left + half + 4, top + 207, half, this::method_25419);
        if (entry != null) {
            button(RoadEditorScreen.tr(PREFIX + "delete"), left, top + 173, half, this::confirmRemove);
            button(RoadEditorScreen.tr("traffic.apply"), left + half + 4, top + 173, half, this::save);
        }
    }

    private int fieldX(int i) {
        // Two columns, each 57-wide box ending 5 pixels before its half of the panel. Example with
        // left 25 and panel 350: column 0 at x 138, column 1 at x 313.
        return left + (i % 2 + 1) * (panel / 2) - 62;
    }

    private int fieldY(int i) {
        // Rows of 20 pixels from top + 90, two boxes per row, so the eight transform boxes fill
        // four rows.
        return top + 90 + (i / 2) * 20;
    }

    private class_2561 choice() {
        if (page > 0) {
            return RoadEditorScreen.tr(PREFIX + (automatic ? "auto" : "manual"));
        }
        return RoadEditorScreen.tr(PREFIX + "type", RoadEditorScreen.tr(PREFIX + "shape." + type.name().toLowerCase(Locale.ROOT)));
    }

    private void select(int move, int nextPage) {
        // floorMod wraps both ways: with 3 entries, index 0 moved by -1 becomes 2.
        index = Math.floorMod(index + move, CustomVehicles.entries().size());
        page = nextPage;
        // Clearing type and fields makes the rebuild reload the selector and the boxes from the
        // entry's saved options.
        type = null;
        fields.clear();
        status = class_2561.method_43473();
        this.method_41843();
    }

    private void button(class_2561 label, int x, int y, int w, Runnable action) {
        this.method_37063(class_4185.method_46430(label, b -> action.run()).method_46434(x, y, w, 20).method_46431());
    }

    private void openFolder() {
        try {
            // The folder is created first so opening it works before any import.
            Files.createDirectories(CustomVehicles.directory());
            class_156.method_668().method_673(CustomVehicles.directory().toUri());
        } catch (IOException e) {
            status = class_2561.method_43470(e.getMessage());
        }
    }

    @Override
    public void method_29638(List<Path> paths) {
        // Only a single dropped file is imported; several files or none just set a message.
        if (paths.size() != 1) {
            status = RoadEditorScreen.tr(PREFIX + "one_file");
            return;
        }
        try {
            CustomVehicles.Entry model = CustomVehicles.importModel(paths.get(0));
            // importModel appends the new entry, so this finds it, and select shows it on the
            // transform page.
            index = CustomVehicles.entries().indexOf(model);
            select(0, 0);
            TrafficClient.active.reloadAssets();
            status = RoadEditorScreen.tr(PREFIX + "imported");
        } catch (IOException | IllegalArgumentException e) {
            status = class_2561.method_43470(e.getMessage());
        }
    }

    private void confirmRemove() {
        CustomVehicles.Entry current = entry();
        if (current == null) {
            return;
        }
        // The entry is captured before the prompt so the one shown when Delete was pressed is
        // removed, and this screen is shown again whether or not the user confirmed.
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                try {
                    CustomVehicles.remove(current);
                    // Keeps index inside the shorter list: removing index 2 of 3 leaves 1, and
                    // removing the only entry gives max(0, -1) = 0.
                    index = Math.max(0, Math.min(index, CustomVehicles.entries().size() - 1));
                    fields.clear();
                    type = null;
                    page = 0;
                    TrafficClient.active.reloadAssets();
                    status = RoadEditorScreen.tr(PREFIX + "deleted");
                } catch (IOException e) {
                    status = class_2561.method_43470(e.getMessage());
                }
            }
            this.field_22787.method_1507(this);
        }, RoadEditorScreen.tr(PREFIX + "delete"), RoadEditorScreen.tr(PREFIX + "delete_prompt", current.name())));
    }

    private void save() {
        CustomVehicles.Entry selected = entry();
        if (selected == null) {
            return;
        }
        try {
            CustomVehicles.Options old = selected.options();
            CustomVehicles.Options options;
            if (page == 0) {
                // A transform save keeps both stored lamps; type comes from the selector.
                options = new CustomVehicles.Options(type, value(0), value(1), value(2), value(3), value(4), value(5), value(6), value(7), old.front(), old.rear());
            } else {
                // Automatic stores null so compile recomputes the lamp from the bounds; only this
                // page's lamp is replaced and everything else is copied from the old options.
                VehicleRenderer.Socket lamp = automatic ? null : new VehicleRenderer.Socket(value(0), value(1), value(2), value(3), value(4));
                options = new CustomVehicles.Options(old.type(), old.weight(), old.scale(), old.along(), old.up(), old.side(), old.pitch(), old.yaw(), old.roll(), page == 1 ? lamp : old.front(), page == 2 ? lamp : old.rear());
            }
            // The Options constructor and CustomVehicles.save validate before writing, so an
            // out-of-range value or an oversized model throws IllegalArgumentException and its
            // message goes to status with the file unchanged.
            CustomVehicles.save(selected, options);
            TrafficClient.active.reloadAssets();
            status = RoadEditorScreen.tr(PREFIX + "saved");
        } catch (NumberFormatException e) {
            status = RoadEditorScreen.tr(PREFIX + "number");
        } catch (IOException | IllegalArgumentException e) {
            status = class_2561.method_43470(e.getMessage());
        }
    }

    private float value(int at) {
        // Parses box at in page key order; a NumberFormatException here is reported by save as a
        // number error.
        return Float.parseFloat(fields.get(at).method_1882());
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float delta) {
        graphics.method_25296(0, 0, field_22789, field_22790, 0xe0121418, 0xed171a21);
        int center = field_22789 / 2;
        graphics.method_27534(field_22793, field_22785, center, top + 3, 0xffffff);
        CustomVehicles.Entry model = entry();
        if (model != null) {
            // Example: the second of five entries named Bus reads "2/5  Bus", clipped to panel -
            // 56 to leave room for the arrows.
            String summary = (index + 1) + "/" + CustomVehicles.entries().size() + "  " + model.name();
            graphics.method_25300(field_22793, field_22793.method_27523(summary, panel - 56), center, top + 25, 0xffffff);
            String[] keys = page == 0 ? TRANSFORM : LIGHT;
            for (int i = 0; i < fields.size(); i++) {
                int labelX = left + 4 + (i % 2) * (panel / 2);
                // Labels are clipped to the gap between the column start and its box, at least 1
                // pixel wide.
                String caption = RoadEditorScreen.tr(PREFIX + keys[i]).getString();
                graphics.method_51433(field_22793, field_22793.method_27523(caption, Math.max(1, fieldX(i) - labelX - 2)), labelX, fieldY(i) + 5, 0xffffff, true);
            }
        }
        // The drop hint sits higher when there are no entry controls below it.
        graphics.method_27534(field_22793, RoadEditorScreen.tr(PREFIX + "drop"), center, top + (model == null ? 85 : 189), 0xffd1d5db);
        graphics.method_25300(field_22793, field_22793.method_27523(status.getString(), field_22789 - 12), center, top + 230, 0xffffd898);
        super.method_25394(graphics, x, y, delta);
    }

    public void method_25419() {
        // Closing returns to the screen this one was opened from.
        this.field_22787.method_1507(this.parent);
    }
}
