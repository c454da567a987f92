/*
 * Groups the four values a vehicle draw needs into one immutable record.
 */
package priteno.traffic;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;

record VehicleRenderContext(class_4587 matrixStack, class_4597 consumers, class_638 world, class_4604 frustum) {
}
