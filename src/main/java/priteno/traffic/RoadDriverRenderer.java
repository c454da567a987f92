/*
 * Draws a villager whose custom name is translatable text with a traffic-skin key, using a
 * player-style model, and returns false for everything else so the caller can draw it normally.
 * Two models, built with the slim flag off and on, are created lazily from the client's model set
 * and cached until reload clears them. A weak map records each villager's lying flag and the age
 * tick of its last change. That drives a smoothed blend from a raised, tilted lying pose to
 * standing over seven ticks. Limb rotations are copied onto their paired parts before
 * WorldAccess.passenger draws the model inside a pushed pose.
 */
package priteno.traffic;

import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_7833;

/**
 * 名字为交通皮肤翻译键的村民用玩家模型绘制；离开躺姿时在七刻内平滑起身。
 */
public final class RoadDriverRenderer {
    /**
     * The lying flag last seen for one entity, and the age tick its blend is measured from.
     */
    private record Animation(boolean lying, int changedTick) {}

    /**
     * Weak keys mean entries do not keep entities alive after nothing else refers to them.
     */
    private static final WeakHashMap<class_1297, Animation> animations = new WeakHashMap<>();
    private static class_591<?> wide;
    private static class_591<?> slim;

    /**
     * Drops both cached models, so the next draw builds them again from the current model set.
     */
    static void reload() {
        wide = null;
        slim = null;
    }

    public static boolean draw(class_1297 entity, double x, double y, double z, float yaw,
                               float partialTick, class_4587 pose, class_4597 buffers, int light) {
        // Only a villager with a custom name whose content is a class_2588 qualifies; every other
        // entity returns false before the pose is touched.
        if (!(entity instanceof class_1646 villager) || villager.method_5797() == null
                || !(villager.method_5797().method_10851() instanceof class_2588 text)) return false;
        // A negative result means the key is not a traffic skin.
        int skin = TrafficSkins.fromKey(text.method_11022()); if (skin < 0) return false;
        // Both models are built together, so checking one of them is enough.
        if (wide == null) {
            class_5599 models = class_310.method_1551().method_31974();
            wide = new class_591<>(models.method_32072(class_5602.field_27577), false);
            slim = new class_591<>(models.method_32072(class_5602.field_27581), true);
        }
        class_591<?> model = TrafficSkins.slim(skin) ? slim : wide;
        // One model instance serves every driver, so these two flags are reset on each draw.
        model.field_3448 = false; model.field_3449 = false;
        boolean lying = villager.method_18376() == class_4050.field_18079;
        Animation old = animations.get(villager);
        if (old == null || lying != old.lying) {
            // Entering the lying state, or a first sighting, is backdated ten ticks so that no
            // stand-up blend plays. Only leaving the lying state starts a fresh blend.
            old = new Animation(lying, lying || old == null ? villager.field_6012 - 10 : villager.field_6012);
            animations.put(villager, old);
        }
        // Runs from 0 to 1 over seven ticks since the change. For example, 3.5 ticks in gives 0.5,
        // and a lying driver stays at 0.
        float standing = lying ? 0.0F : Math.max(0.0F, Math.min(1.0F, (villager.field_6012 + partialTick - old.changedTick) / 7.0F));
        // Smoothstep easing, so the rise starts and ends gently: 0.25 becomes 0.15625, and 0.5
        // stays 0.5.
        standing = standing * standing * (3.0F - 2.0F * standing);
        // The sine of one interpolated value of field_42108 times 0.6667, scaled by a second
        // interpolated value of it.
        float swing = (float)Math.sin(villager.field_42108.method_48572(partialTick) * 0.6667F) * villager.field_42108.method_48570(partialTick);
        model.field_3397.field_3654 = swing; model.field_3392.field_3654 = -swing;
        // While lying, each arm also pitches by an extra 0.8, which fades to nothing as standing
        // reaches 1.
        model.field_27433.field_3654 = -swing * 0.8F - (1.0F - standing) * 0.8F;
        // This arm also subtracts villager.method_6055, so that motion adds on top of the swing.
        model.field_3401.field_3654 = swing * 0.8F - (1.0F - standing) * 0.8F - villager.method_6055(partialTick);
        // Each paired part copies its limb's rotation so both move together.
        model.field_3482.method_17138(model.field_3397); model.field_3479.method_17138(model.field_3392);
        model.field_3484.method_17138(model.field_27433); model.field_3486.method_17138(model.field_3401);
        // The pop sits in finally, so a failed draw still leaves the pose stack balanced.
        pose.method_22903();
        try {
            // Lifted 0.31 while lying, falling to 0 once fully standing.
            pose.method_22904(x, y + (1.0F - standing) * 0.31, z);
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
            // Tilts the body a full 90 degrees while lying, easing back to upright with standing.
            pose.method_22907(class_7833.field_40714.rotationDegrees(-90.0F * (1.0F - standing)));
            // The X and Y flip matches the upside-down space the player model is built in.
            pose.method_22904(0, 1.5 - 0.43 * (1.0F - standing), 0); pose.method_22905(-1, -1, 1);
            WorldAccess.passenger(model, pose, buffers.getBuffer(TrafficSkins.layer(skin)), light, class_4608.field_21444);
        } finally {
            pose.method_22909();
        }
        // True tells the caller this entity has already been drawn.
        return true;
    }
}
