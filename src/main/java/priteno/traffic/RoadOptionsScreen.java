/*
 * A menu screen with four modes, each built by one static factory: a list of action buttons, one
 * height field, two offset fields, or an attribute editor for routes. The attribute editor has
 * grade, direction and enabled toggles and six numeric boxes. Each widget rebuild first reads the
 * text of the existing boxes, so typed values survive a resize. Apply or Enter runs confirm. It
 * either hands the raw strings to the submit callback, or validates the attributes and passes
 * replacement Route records to parent.apply. Any IllegalArgumentException, including a number that
 * fails to parse, keeps the screen open and shows an error line, and closing always returns to the
 * parent.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

/** 道路动作、高度、偏移和属性的选项界面；重建界面时保留文本框内容。 */
final class RoadOptionsScreen extends TrafficMenu {
    /**
     * A button label and its callback; the String constructor translates the key first.
     */
    record Action(class_2561 label, Runnable run) {
        Action(String key, Runnable run) { this(RoadEditorScreen.tr(key), run); }
    }
    /**
     * The label's translation key, and the text used only when the screen has no earlier value for
     * that box.
     */
    private record NumberField(String key, String initial) {}

    private final RoadEditorScreen parent; private final List<Action> actions; private final List<NumberField> definitions;
    private final List<class_342> fields = new ArrayList<>(); private final List<RoadDocument.Route> roads; private final Consumer<List<String>> submit;
    /**
     * Null means keep each route's own value; when exactly one route is edited, all three start
     * from that route.
     */
    private RoadDocument.Grade grade; private RoadDocument.Direction direction; private Boolean enabled;
    /**
     * Layout values set in method_25426 and read again when drawing; the error line starts empty.
     */
    private int left, top, panel, fieldsTop; private class_2561 error = class_2561.method_43473();

    /**
     * Action mode has no boxes, no routes and no submit callback, so confirm is never reached from
     * here.
     */
    static RoadOptionsScreen actions(RoadEditorScreen parent, List<Action> actions) {
        return new RoadOptionsScreen(parent, "traffic.actions", actions, List.of(), List.of(), null);
    }
    /**
     * A blank box yields null; otherwise the value must be an integer from -64 to 320, or confirm
     * shows the error.
     */
    static RoadOptionsScreen height(RoadEditorScreen parent, Integer initial, Consumer<Integer> consumer) {
        return new RoadOptionsScreen(parent, "traffic.height", List.of(), List.of(new NumberField("traffic.height.start", initial == null ? "" : initial.toString())), List.of(),
                values -> consumer.accept(integer(values.get(0), -64, 320)));
    }
    /**
     * Both boxes start at "0", and a blank box also counts as 0.0.
     */
    static RoadOptionsScreen offset(RoadEditorScreen parent, BiConsumer<Double, Double> consumer) {
        return new RoadOptionsScreen(parent, "traffic.offset", List.of(), List.of(
                new NumberField("traffic.offset.x", "0"), new NumberField("traffic.offset.z", "0")), List.of(),
                values -> consumer.accept(decimal(values.get(0)), decimal(values.get(1))));
    }
    /**
     * Needs at least one route, since get(0) is read even for a multiple selection. With several
     * routes every box starts blank, meaning keep each route's value.
     */
    static RoadOptionsScreen properties(RoadEditorScreen parent, List<RoadDocument.Route> selected) {
        var first = selected.get(0); boolean one = selected.size() == 1;
        return new RoadOptionsScreen(parent, "traffic.attributes", List.of(), List.of(
                new NumberField("traffic.width", one ? Double.toString(first.width()) : ""),
                new NumberField("traffic.speed.min", one ? Integer.toString(first.minSpeed()) : ""),
                new NumberField("traffic.speed.max", one ? Integer.toString(first.maxSpeed()) : ""),
                new NumberField("traffic.lanes", one ? Integer.toString(first.lanes()) : ""),
                new NumberField("traffic.density", one ? Integer.toString(first.density()) : ""),
                new NumberField("traffic.pedestrians.density", one ? Integer.toString(first.pedestrians()) : "")), selected, null);
    }
    private RoadOptionsScreen(RoadEditorScreen parent, String key, List<Action> actions, List<NumberField> definitions,
                              List<RoadDocument.Route> roads, Consumer<List<String>> submit) {
        // Actions are copied; the box definitions and routes are kept as given.
        super(RoadEditorScreen.tr(key)); this.parent = parent; this.actions = List.copyOf(actions);
        this.definitions = definitions; this.roads = roads; this.submit = submit;
        if (roads.size() == 1) { var route = roads.get(0); grade = route.grade(); direction = route.direction(); enabled = route.enabled(); }
    }

    @Override protected void method_25426() {
        // Reading before clearing carries typed text over by index into the new boxes.
        var values = fields.stream().map(class_342::method_1882).toList(); fields.clear();
        // The panel is at most 310 wide and keeps a 12-pixel margin on each side; a width of 200
        // gives panel 176 and left 12.
        panel = Math.min(310, field_22789 - 24); left = (field_22789 - panel) / 2;
        // Counts either the action buttons, or the boxes plus two toggle rows when routes are
        // edited.
        int rows = actions.isEmpty() ? definitions.size() + (roads.isEmpty() ? 0 : 2) : actions.size();
        // Centres the content vertically but never above 8. For the attribute form, 8 rows give (8
        // + 2) * 23 + 22 = 252, so a height of 300 puts top at 24.
        top = Math.max(8, (field_22790 - ((rows + 2) * 23 + 22)) / 2);
        int y = top + 22;
        // The parent is shown before the action runs, so a screen the action opens replaces the
        // parent instead of being replaced by it.
        for (var action : actions) { button(action.label, left, y, panel, () -> { field_22787.method_1507(parent); action.run.run(); }); y += 23; }
        if (!roads.isEmpty()) {
            int half = (panel - 4) / 2;
            method_37063(class_4185.method_46430(gradeLabel(), b -> { grade = next(grade, RoadDocument.Grade.values(), roads.size() > 1); b.method_25355(gradeLabel()); })
                    .method_46434(left, y, half, 20).method_46431());
            method_37063(class_4185.method_46430(directionLabel(), b -> { direction = next(direction, RoadDocument.Direction.values(), roads.size() > 1); b.method_25355(directionLabel()); })
                    .method_46434(left + half + 4, y, half, 20).method_46431());
            y += 23;
            method_37063(class_4185.method_46430(enabledLabel(), b -> {
                // Cycles null, true, false, then back to true for one route or to null (keep) for
                // several.
                enabled = enabled == null ? Boolean.TRUE : enabled ? Boolean.FALSE : roads.size() == 1 ? Boolean.TRUE : null;
                b.method_25355(enabledLabel());
            }).method_46434(left, y, panel, 20).method_46431());
            y += 23;
        }
        fieldsTop = y;
        for (int index = 0; index < definitions.size(); index++) {
            // Boxes are right-aligned, a third of the panel wide but at least 52.
            var definition = definitions.get(index); int width = Math.max(52, panel / 3);
            var box = new class_342(field_22793, left + panel - width, y, width, 19, RoadEditorScreen.tr(definition.key));
            // Up to nine characters; an empty box shows the keep placeholder.
            box.method_1880(9); box.method_47404(RoadEditorScreen.tr("traffic.keep"));
            // Accepts an optional sign, digits and one optional dot with digits. Partial text such
            // as "-" or "." still passes here and fails only on parsing in confirm.
            box.method_1890(value -> value.matches("[-+]?\\d*(\\.\\d*)?"));
            box.method_1852(values.size() > index ? values.get(index) : definition.initial);
            fields.add(method_37063(box)); y += 22;
        }
        // Forms get Apply and Cancel side by side; action mode gets only a full-width Cancel.
        if (actions.isEmpty()) { int half = (panel - 4) / 2; button(RoadEditorScreen.tr("traffic.apply"), left, y + 5, half, this::confirm);
            button(RoadEditorScreen.tr("traffic.cancel"), left + half + 4, y + 5, half, this::method_25419); }
        else button(RoadEditorScreen.tr("traffic.cancel"), left, y + 5, panel, this::method_25419);
    }
    private void button(class_2561 label, int x, int y, int width, Runnable click) {
        method_37063(class_4185.method_46430(label, b -> click.run()).method_46434(x, y, width, 20).method_46431());
    }
    private class_2561 gradeLabel() { return RoadEditorScreen.tr(grade == null ? "traffic.grade.keep" : "traffic.grade." + grade.id); }
    private class_2561 directionLabel() {
        return RoadEditorScreen.tr(direction == null ? "traffic.direction.keep" : "traffic.direction." + direction.name().toLowerCase(Locale.ROOT));
    }
    private class_2561 enabledLabel() {
        return RoadEditorScreen.tr(enabled == null ? "traffic.enabled.keep" : enabled ? "traffic.enabled.on" : "traffic.enabled.off");
    }
    /**
     * Null moves to the first constant. Past the last one it returns null when several routes are
     * edited, so keep stays reachable, and wraps to the first otherwise.
     */
    private static <T extends Enum<T>> T next(T current, T[] values, boolean multi) {
        if (current == null) return values[0]; int index = current.ordinal() + 1;
        return index < values.length ? values[index] : multi ? null : values[0];
    }
    private void confirm() {
        var values = fields.stream().map(class_342::method_1882).toList();
        try {
            // Height and offset modes receive the raw strings, and their callbacks parse them.
            if (submit != null) submit.accept(values);
            else {
                Double width = values.get(0).isBlank() ? null : Double.parseDouble(values.get(0));
                // The negated comparisons also reject NaN; a width must lie from 3 to 60.
                if (width != null && (!(width >= 3.0) || !(width <= 60.0))) throw new IllegalArgumentException();
                Integer minimum = integer(values.get(1), 8, 144), maximum = integer(values.get(2), 8, 144);
                Integer lanes = integer(values.get(3), 1, 8), density = integer(values.get(4), 0, 60);
                Integer pedestrians = integer(values.get(5), 0, 100);
                // Keeps the routes in selection order; parent.apply gets the changed ids and a
                // lookup that returns each replacement.
                Map<String, RoadDocument.Route> updates = new LinkedHashMap<>();
                for (var old : roads) {
                    var newGrade = grade == null ? old.grade() : grade; var newDirection = direction == null ? old.direction() : direction;
                    // A blank speed keeps the route's own value if the grade is unchanged; a
                    // changed grade puts the grade's default speed into both min and max.
                    int min = minimum == null ? newGrade == old.grade() ? old.minSpeed() : newGrade.speed : minimum;
                    int max = maximum == null ? newGrade == old.grade() ? old.maxSpeed() : newGrade.speed : maximum;
                    // A blank lane count with a changed grade uses the grade's lane count for
                    // two-way roads and 1 for any other direction.
                    int lane = lanes == null ? newGrade == old.grade() ? old.lanes() : newDirection == RoadDocument.Direction.BOTH ? newGrade.lanes : 1 : lanes;
                    int flow = density == null ? newGrade == old.grade() ? old.density() : newGrade.density : density;
                    // Id and points are always kept; width, enabled and pedestrians fall back to
                    // the old value when left blank or on keep.
                    updates.put(old.id(), new RoadDocument.Route(old.id(), old.points(), width == null ? old.width() : width,
                            newGrade, newDirection, min, max, lane, flow, enabled == null ? old.enabled() : enabled,
                            pedestrians == null ? old.pedestrians() : pedestrians));
                }
                parent.apply(updates.keySet(), route -> updates.get(route.id()));
            }
            // The screen closes only once every value was accepted.
            method_25419();
        } catch (IllegalArgumentException error) { this.error = RoadEditorScreen.tr("traffic.error.numeric"); }
    }
    /**
     * Blank means keep and returns null. Text such as "1.5" or "-" throws a NumberFormatException,
     * which confirm catches as an IllegalArgumentException.
     */
    private static Integer integer(String value, int min, int max) {
        if (value.isBlank()) return null; int result = Integer.parseInt(value);
        if (result < min || result > max) throw new IllegalArgumentException(); return result;
    }
    private static double decimal(String value) {
        double result = value.isBlank() ? 0.0 : Double.parseDouble(value);
        // The negated test also rejects NaN; the magnitude may be at most 256.
        if (!(Math.abs(result) <= 256.0)) throw new IllegalArgumentException(); return result;
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // An almost opaque fill over the whole screen hides what lies behind it.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xf017191e);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xffffff);
        // Each label sits beside its box, using the same 22-pixel row step from fieldsTop.
        for (int index = 0; index < definitions.size(); index++) graphics.method_27535(field_22793,
                RoadEditorScreen.tr(definitions.get(index).key), left, fieldsTop + index * 22 + 5, 0xffffff);
        // The error text is trimmed to the screen width minus 18 and drawn at the bottom left.
        graphics.method_25303(field_22793, field_22793.method_27523(error.getString(), field_22789 - 18), 9, field_22790 - 14, 0xffff9494);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }
    @Override public boolean method_25404(int key, int code, int modifiers) {
        // Enter applies only in the form modes; in action mode the key goes to the default
        // handling.
        if (key == GLFW.GLFW_KEY_ENTER && actions.isEmpty()) { confirm(); return true; } return super.method_25404(key, code, modifiers);
    }
    /**
     * Closing shows the parent again instead of leaving the menu.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
