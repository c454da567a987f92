/*
 * Client entry point that wires one TrafficClient into Fabric's lifecycle. It initializes the
 * client, registers two key bindings, and forwards tick, HUD, world-render and resource-reload
 * events to it. Within a frame, START passes projection and view matrices to
 * TrafficClient.beginWorldFrame, then AFTER_ENTITIES draws vehicles in the world, then END runs
 * the after-world composite.
 */
package priteno.traffic;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class FabricTraffic implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TrafficClient traffic = new TrafficClient();
        // initialize runs before any callback is registered, so no event reaches an uninitialized
        // client.
        traffic.initialize();
        class_304 key = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priteno_traffic.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F8,
                "category.priteno_traffic"));
        class_304 mapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.priteno_traffic.map", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M,
                "category.priteno_traffic"));
        // Both bindings are passed to tick at the end of every client tick; F8 and M are only
        // their defaults.
        ClientTickEvents.END_CLIENT_TICK.register(client -> traffic.tick(client, key, mapKey));
        HudRenderCallback.EVENT.register((graphics, tick) -> traffic.drawMapHud(graphics));
        WorldRenderEvents.START.register((WorldRenderContext context) -> TrafficClient.beginWorldFrame(context.projectionMatrix(),
                FabricFrame.viewMatrix(context)));
        // VehicleRenderContext bundles the matrix stack, vertex consumers, world and frustum, so
        // vehicle drawing receives them without Fabric's context type.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> traffic.drawWorldVehicles(new VehicleRenderContext(
                context.matrixStack(), context.consumers(), context.world(), context.frustum()), context.camera()));
        // END comes after the world is drawn: distant bodies, lamps and birds, and the frame closes.
        WorldRenderEvents.END.register(context -> TrafficClient.drawAfterWorldComposite());
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // This id names the listener to Fabric's resource reload system.
                        return class_2960.method_12829("priteno_traffic:traffic_assets");
                    }

                    @Override
                    public void method_14491(class_3300 resources) {
                        // Runs on every resource reload this listener is registered for, so
                        // vehicle assets are rebuilt from the current resources.
                        traffic.reloadAssets();
                    }
                });
    }
}
