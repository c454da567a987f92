/*
 * Edits the four fade settings of an AmbientZones object in number fields, writes them back when
 * apply is pressed, and returns to the road editor. Re-initialising the screen keeps each field's
 * current text, so unsaved edits survive rebuilding the widgets.
 */
package priteno.traffic;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

final class AmbientFadeScreen extends TrafficMenu {
    private final RoadEditorScreen editor;
    private final AmbientZones zones;
    /**
     * The order matches the Fade components chunks, bottom, top and vertical, and each key is also
     * the translation suffix for its label and field.
     */
    private final String[] keys = {"edge_chunks", "min_y", "sky_y", "vertical_blocks"};
    private final class_342[] fields = new class_342[keys.length];
    private int left;
    private int top;
    private int panel;
    private class_2561 error = class_2561.method_43473();

    AmbientFadeScreen(RoadEditorScreen editor, AmbientZones zones) {
        super(RoadEditorScreen.tr("traffic.ambient.transitions"));
        this.editor = editor;
        this.zones = zones;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 310 wide and keeps at least 10 px on each side. The block is
        // centred vertically but never starts above 21, which leaves room for the title drawn at
        // top - 15.
        panel = Math.min(field_22789 - 20, 310);
        left = (field_22789 - panel) / 2;
        top = Math.max(21, (field_22790 - 151) / 2);
        AmbientZones.Fade fade = zones.fade();
        int[] values = {fade.chunks(), fade.bottom(), fade.top(), fade.vertical()};
        for (int i = 0; i < fields.length; i++) {
            class_342 previous = fields[i];
            // Fields are 80 wide, right-aligned in the panel, with rows 23 px apart; the labels in
            // method_25394 use the same rows, offset by 5.
            class_342 input = new class_342(field_22793, left + panel - 80, top + i * 23, 80, 19,
                    RoadEditorScreen.tr("traffic.ambient." + keys[i]));
            input.method_1880(5);
            // On first init the text comes from zones.fade(); after that, from the field being
            // replaced.
            input.method_1852(previous == null ? Integer.toString(values[i]) : previous.method_1882());
            fields[i] = method_37063(input);
        }
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("traffic.ambient.apply"),
                button -> apply()).method_46434(left, top + 99, (panel - 6) / 2, 20).method_46431());
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("traffic.ambient.back"),
                button -> method_25419()).method_46434(left + (panel + 6) / 2, top + 99, (panel - 6) / 2, 20).method_46431());
        method_48265(fields[0]);
    }

    private void apply() {
        try {
            // The four fields are read in Fade order. Any IllegalArgumentException, including the
            // NumberFormatException from a blank or non-numeric field, keeps the screen open with
            // an error and leaves the zones unchanged.
            zones.fade(new AmbientZones.Fade(number(0), number(1), number(2), number(3)));
            method_25419();
        } catch (IllegalArgumentException exception) {
            error = RoadEditorScreen.tr("traffic.ambient.fade_error");
        }
    }

    private int number(int index) {
        // Surrounding spaces are stripped, and signed values such as "-5" parse.
        return Integer.parseInt(fields[index].method_1882().strip());
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float partial) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xEF151C24);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top - 15, 0xFFFFFF);
        for (int i = 0; i < keys.length; i++) {
            graphics.method_27535(field_22793, RoadEditorScreen.tr("traffic.ambient." + keys[i]),
                    left, top + i * 23 + 5, 0xFFFFFF);
        }
        // The error line sits below the buttons, which span top + 99 to top + 119.
        graphics.method_27534(field_22793, error, field_22789 / 2, top + 125, 0xFFB392);
        super.method_25394(graphics, x, y, partial);
    }

    @Override
    public void method_25419() {
        // Closing always returns to the editor screen.
        field_22787.method_1507(editor);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
