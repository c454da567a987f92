/*
 * Draws seated player-model occupants inside traffic vehicles and reports their skin seeds. A
 * cabin table indexed by shape ordinal gives each layout's seat positions and scale. Bits of the
 * vehicle id decide which optional seats are filled and seed each occupant's skin. draw, seeds and
 * speakerSeed repeat the same bit tests, so they agree on who is aboard. The two player models are
 * built on the first draw and reused afterwards.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Quaternionf;

final class VehicleOccupants {
    /**
     * front and rear are the lengthwise positions of the two rows, hip is the seat height, and
     * side is each seat's sideways offset. passenger says whether a second front seat may be
     * filled. A rear of 0 means there is no rear row, and scale defaults to 1.
     */
    private record Cabin(float front, float hip, float side, float rear, boolean passenger, float scale) {
        Cabin(float front, float hip, float side, float rear, boolean passenger) {
            this(front, hip, side, rear, passenger, 1f);
        }
    }

    /**
     * One entry per TrafficVehicle.Shape in declaration order, CAR through FORKLIFT. The last has
     * side 0, so its lone driver sits on the centre line.
     */
    private static final Cabin[] CABINS = {
        new Cabin(.19f, .55f, .42f, -.79f, true, .6f),
        new Cabin(1.12f, .92f, .47f, -.38f, true),
        new Cabin(4.50f, 1.12f, .73f, 2.40f, false),
        new Cabin(2.05f, 1.12f, .59f, 0f, true),
        new Cabin(2.12f, 1.58f, .67f, 0f, true),
        new Cabin(6.65f, 1.58f, .67f, 0f, true),
        new Cabin(2.92f, 1.34f, .60f, 0f, true),
        new Cabin(-.56f, .91f, 0f, 0f, false)
    };

    private class_591<?> steve;
    private class_591<?> alex;

    void draw(class_4587 stack, class_4597 buffers, TrafficVehicle vehicle, long id, int light) {
        // alex is built with the slim flag set and steve without, and person picks between them by
        // skin.
        if (steve == null) {
            class_5599 models = class_310.method_1551().method_31974();
            steve = new class_591<>(models.method_32072(class_5602.field_27577), false);
            alex = new class_591<>(models.method_32072(class_5602.field_27581), true);
            // Seated pose: legs raised forward, arms reaching ahead; the outer layers follow their parts.
            for (class_591<?> model : new class_591[]{steve, alex}) {
                model.field_3448 = false;
                model.field_3449 = true;
                class_630 leftLeg = model.field_3397;
                model.field_3392.field_3654 = -1.414f;
                leftLeg.field_3654 = -1.414f;
                model.field_3397.field_3675 = -.314f;
                model.field_3392.field_3675 = .314f;
                class_630 leftArm = model.field_27433;
                model.field_3401.field_3654 = -.94f;
                leftArm.field_3654 = -.94f;
                // These copies must follow the limb rotations above so the outer layers pick up
                // the seated pose.
                model.field_3484.method_17138(model.field_27433);
                model.field_3486.method_17138(model.field_3401);
                model.field_3482.method_17138(model.field_3397);
                model.field_3479.method_17138(model.field_3392);
            }
        }
        Cabin seat = CABINS[vehicle.shape.ordinal()];
        person(stack, buffers, seat.front, seat.hip, -seat.side, id, light, seat.scale);
        // (id & 6) == 2 needs bit 1 set and bit 2 clear, one pattern in four. E.g. id 10 gets a
        // passenger seeded 10 >>> 3 = 1, seated opposite the driver.
        if (seat.passenger && (id & 6L) == 2) {
            person(stack, buffers, seat.front, seat.hip, seat.side, id >>> 3, light, seat.scale);
        }
        if (seat.rear != 0) {
            for (int i = 0; i < 2; i++) {
                // Shift binds looser than +, so this reads id >>> 7, then id >>> 11. A rear seat
                // is filled when bits 1 and 2 of that value are both clear.
                long choice = id >>> 7 + i * 4;
                if ((choice & 6L) == 0) {
                    person(stack, buffers, seat.rear, seat.hip, i == 0 ? -seat.side : seat.side, choice, light, seat.scale);
                }
            }
        }
    }

    /**
     * Lists the skin seeds of the occupants of this vehicle.
     *
     * @param vehicle vehicle variant containing the occupants
     * @param id stable traffic identifier of the vehicle
     * @return seed values in the same order used by the renderer
     */
    static List<Long> seeds(TrafficVehicle vehicle, long id) {
        Cabin seat = CABINS[vehicle.shape.ordinal()];
        ArrayList<Long> out = new ArrayList<>();
        // The driver is always present, so the list holds one to four seeds.
        out.add(id);
        if (seat.passenger && (id & 6L) == 2) {
            out.add(id >>> 3);
        }
        if (seat.rear != 0) {
            for (int i = 0; i < 2; i++) {
                long choice = id >>> 7 + i * 4;
                if ((choice & 6L) == 0) {
                    out.add(choice);
                }
            }
        }
        return out;
    }

    static double driverLongitudinal(TrafficVehicle vehicle) {
        return CABINS[vehicle.shape.ordinal()].front;
    }

    /**
     * Prefers the front passenger, then the first filled rear seat, then the driver, using the
     * same bit tests as draw. E.g. a CAR with id 2 yields 2 >>> 3 = 0.
     */
    static long speakerSeed(TrafficVehicle vehicle, long id) {
        Cabin seat = CABINS[vehicle.shape.ordinal()];
        if (seat.passenger && (id & 6L) == 2) {
            return id >>> 3;
        }
        if (seat.rear != 0) {
            for (int i = 0; i < 2; i++) {
                long choice = id >>> 7 + i * 4;
                if ((choice & 6L) == 0) {
                    return choice;
                }
            }
        }
        return id;
    }

    /**
     * Draws one occupant in the seed's skin, a quarter turn about Y and raised .75 times scale
     * above the hip. The transform is saved first and restored in finally, so an exception cannot
     * leave it unbalanced.
     */
    private void person(class_4587 stack, class_4597 buffers, float x, float y, float z, long seed, int light, float scale) {
        int skin = TrafficSkins.choose(seed);
        boolean slim = TrafficSkins.slim(skin);
        stack.method_22903();
        try {
            stack.method_22904(x, y + .75 * scale, z);
            stack.method_22907(new Quaternionf().rotationY(-(float) Math.PI / 2f));
            // The negative X and Y turn the entity model, which is authored upside down.
            stack.method_22905(-scale, -scale, scale);
            WorldAccess.passenger(slim ? alex : steve, stack, buffers.getBuffer(TrafficSkins.layer(skin)),
                    light, class_4608.field_21444);
        } finally {
            stack.method_22909();
        }
    }
}
