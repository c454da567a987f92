/*
 * Shows a two-column grid of preset buttons, one per entry in IDS. Each button binds
 * directory/<id>.ogg through editor.bindAmbient and is disabled, with a "missing" label, when that
 * file is absent. A further button creates the directory and opens it through
 * class_156.method_668(), and back returns to the editor.
 */
package priteno.traffic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

final class AmbientPresetScreen extends TrafficMenu {
    /**
     * The index sets each button's place: column i % 2 and row i / 2. Seven IDs fill rows 0 to 3
     * (top to top + 69), and the last row holds only a left button.
     */
    static final String[] IDS = {
            "city_quiet", "city_normal", "city_busy", "crowd", "city_high", "factory_quiet", "construction"
    };
    private final RoadEditorScreen editor;
    private final Path directory;
    private class_2561 error = class_2561.method_43473();

    AmbientPresetScreen(RoadEditorScreen editor, Path directory) {
        super(RoadEditorScreen.tr("traffic.ambient.presets"));
        this.editor = editor;
        this.directory = directory;
    }

    @Override
    protected void method_25426() {
        int panel = Math.min(field_22789 - 20, 342), half = (panel - 6) / 2;
        int left = (field_22789 - panel) / 2, top = Math.max(25, (field_22790 - 130) / 2);
        for (int i = 0; i < IDS.length; i++) {
            String id = IDS[i];
            Path file = directory.resolve(id + ".ogg");
            // Availability is checked only when the screen initialises, so files added while it is
            // open show up only after a re-init.
            boolean available = Files.isRegularFile(file);
            class_2561 name = RoadEditorScreen.tr("traffic.ambient.preset." + id);
            class_4185 button = class_4185.method_46430(available ? name
                    : RoadEditorScreen.tr("traffic.ambient.preset_missing", name), pressed -> {
                // The editor becomes the current screen before bindAmbient runs.
                field_22787.method_1507(editor);
                editor.bindAmbient(file);
            }).method_46434(left + i % 2 * (half + 6), top + i / 2 * 23, half, 20).method_46431();
            // field_22763 follows available, matching the missing-file label.
            button.field_22763 = available;
            method_37063(button);
        }
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("traffic.ambient.bind"), pressed -> {
            try {
                // Creating the directory first gives the open call an existing target; an
                // IOException from either step shows the open error.
                Files.createDirectories(directory);
                class_156.method_668().method_673(directory.toUri());
            } catch (IOException exception) {
                error = RoadEditorScreen.tr("traffic.files.open_error");
            }
        }).method_46434(left, top + 96, half, 20).method_46431());
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("gui.back"), pressed -> method_25419())
                .method_46434(left + half + 6, top + 96, half, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xEE151C24);
        // Uses the same formula as method_25426 so the title and error line up with the buttons.
        int top = Math.max(25, (field_22790 - 130) / 2);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top - 16, 0xFFFFFF);
        // The error is drawn just below the bottom button row at top + 96.
        graphics.method_27534(field_22793, error, field_22789 / 2, top + 123, 0xFFB392);
        super.method_25394(graphics, x, y, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(editor);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
