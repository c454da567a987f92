/*
 * Builds a bird settings screen that edits the active TrafficClient's settings object in place.
 * Two buttons flip birds on or off and cycle through the flock sizes, and four sliders turn a
 * position between 0 and 1 into flock density, minimum and maximum altitude, and distance. Each
 * control writes its value at once and sets the dirty flag. The settings are written to disk only
 * in method_25432, and only if the flag is set, so opening and leaving the screen without changes
 * does no file work.
 */
package priteno.traffic;

import java.io.IOException;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class BirdOptionsScreen extends TrafficMenu {
    private final class_437 parent;
    private final TrafficClient traffic = TrafficClient.active;
    /**
     * This is the same object held by traffic, so the other code that reads it sees edits made
     * here right away, before any save.
     */
    private final TrafficFiles.Settings settings = traffic.settings;
    private int left;
    private int top;
    private int panel;
    /**
     * Any control sets this flag. It is cleared only after a save succeeds, so a failed save
     * leaves it set.
     */
    private boolean dirty;

    BirdOptionsScreen(class_437 parent) {
        super(RoadEditorScreen.tr("traffic.birds.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 360 wide and keeps a 14-pixel margin on each side of narrow
        // screens. For example, a width of 300 gives a panel of 272 with left at 14. The value 193
        // is the block height used to centre the panel vertically, and top never goes above 8.
        panel = Math.min(360, field_22789 - 28);
        left = (field_22789 - panel) / 2;
        top = Math.max(8, (field_22790 - 193) / 2);
        int y = top + 26;
        method_37063(class_4185.method_46430(enabledLabel(), button -> {
            settings.birdsEnabled = !settings.birdsEnabled;
            button.method_25355(enabledLabel());
            dirty = true;
        }).method_46434(left, y, panel, 20).method_46431());
        y += 24;
        TrafficFiles.Settings.FlockSize[] ranges = TrafficFiles.Settings.FlockSize.values();
        method_37063(class_4185.method_46430(sizeLabel(), button -> {
            // The modulo wraps the cycle, so a click on the last FlockSize returns to the first
            // one.
            int next = (settings.birdFlockSize.ordinal() + 1) % ranges.length;
            settings.birdFlockSize = ranges[next];
            button.method_25355(sizeLabel());
            dirty = true;
        }).method_46434(left, y, panel, 20).method_46431());
        y += 22;
        // The slider starts at density divided by the maximum. On a change the position is scaled
        // back, rounded and clamped, so a position of 0.5 gives half the maximum.
        slider(y, this::flockDensityLabel, settings.birdFlockDensity / (double) TrafficFiles.Settings.MAX_BIRD_FLOCK_DENSITY,
                value -> settings.birdFlockDensity = clamp(0, TrafficFiles.Settings.MAX_BIRD_FLOCK_DENSITY, (int) Math.round(value * TrafficFiles.Settings.MAX_BIRD_FLOCK_DENSITY)));
        y += 22;
        slider(y, this::altitudeMinLabel, normalize(settings.birdAltitudeMin, TrafficFiles.Settings.MIN_BIRD_ALTITUDE, TrafficFiles.Settings.MAX_BIRD_ALTITUDE), value ->
                settings.birdAltitudeMin = Math.min(altitude(value), settings.birdAltitudeMax));
        y += 22;
        slider(y, this::altitudeMaxLabel, normalize(settings.birdAltitudeMax, TrafficFiles.Settings.MIN_BIRD_ALTITUDE, TrafficFiles.Settings.MAX_BIRD_ALTITUDE), value ->
                settings.birdAltitudeMax = Math.max(altitude(value), settings.birdAltitudeMin));
        y += 22;
        slider(y, this::distanceLabel, normalize(settings.birdDistance, TrafficFiles.Settings.MIN_BIRD_DISTANCE, TrafficFiles.Settings.MAX_BIRD_DISTANCE), value -> {
            int range = TrafficFiles.Settings.MAX_BIRD_DISTANCE - TrafficFiles.Settings.MIN_BIRD_DISTANCE;
            int distance = TrafficFiles.Settings.MIN_BIRD_DISTANCE + (int) Math.round(value * range);
            // snap to 128-block steps
            distance = Math.round(distance / (float) TrafficFiles.Settings.BIRD_DISTANCE_STEP) * TrafficFiles.Settings.BIRD_DISTANCE_STEP;
            settings.birdDistance = clamp(TrafficFiles.Settings.MIN_BIRD_DISTANCE, TrafficFiles.Settings.MAX_BIRD_DISTANCE, distance);
        });
        // The two bottom buttons split the panel width and leave a 6-pixel gap between them.
        int half = (panel - 6) / 2;
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("traffic.birds.reset"), button -> {
            settings.resetBirds();
            dirty = true;
            method_41843();
        }).method_46434(left, y + 27, half, 20).method_46431());
        method_37063(class_4185.method_46430(RoadEditorScreen.tr("traffic.birds.done"), button -> method_25419())
                .method_46434(left + half + 6, y + 27, half, 20).method_46431());
    }

    /**
     * On each change the slider asks label for its text and passes field_22753, its position, to
     * apply. Because the labels read settings, they show the stored, clamped value.
     */
    private void slider(int y, Supplier<class_2561> label, double value, DoubleConsumer apply) {
        method_37063(new class_357(left, y, panel, 20, label.get(), value) {
            @Override
            protected void method_25346() {
                method_25355(label.get());
            }

            @Override
            protected void method_25344() {
                apply.accept(field_22753);
                dirty = true;
            }
        });
    }

    private static double normalize(int value, int min, int max) {
        // This maps a value onto 0 to 1 within its range. For example, 64 in a range of 0 to 320
        // gives 0.2.
        return (value - min) / (double) (max - min);
    }

    private static int altitude(double value) {
        // This is the inverse of normalize for altitude, rounded to a whole block. It does no
        // clamping.
        return (int) Math.round(TrafficFiles.Settings.MIN_BIRD_ALTITUDE + value * (TrafficFiles.Settings.MAX_BIRD_ALTITUDE - TrafficFiles.Settings.MIN_BIRD_ALTITUDE));
    }

    private static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }

    private class_2561 enabledLabel() {
        return RoadEditorScreen.tr(settings.birdsEnabled ? "traffic.birds.enabled.on"
                : "traffic.birds.enabled.off");
    }

    private class_2561 sizeLabel() {
        return RoadEditorScreen.tr("traffic.birds.size", settings.birdFlockSize.min,
                settings.birdFlockSize.max);
    }

    private class_2561 flockDensityLabel() {
        return RoadEditorScreen.tr("traffic.birds.flocks", settings.birdFlockDensity);
    }

    private class_2561 altitudeMinLabel() {
        return RoadEditorScreen.tr("traffic.birds.altitude.min", settings.birdAltitudeMin);
    }

    private class_2561 altitudeMaxLabel() {
        return RoadEditorScreen.tr("traffic.birds.altitude.max", settings.birdAltitudeMax);
    }

    private class_2561 distanceLabel() {
        return RoadEditorScreen.tr("traffic.birds.distance", settings.birdDistance);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The dark backdrop and the title are drawn first, so the widgets drawn by super appear on
        // top of them.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xf0181818);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xffffff);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25432() {
        if (!dirty) {
            return;
        }
        // An IOException is only logged, so the screen can still be left when the file cannot be
        // written.
        try {
            settings.save();
            dirty = false;
        } catch (IOException error) {
            TrafficClient.LOG.warn("Could not save bird settings", error);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
