// Stand-in for Fabric API's WorldRenderEvents: the START, AFTER_ENTITIES and END world render events.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only three events exist here; Fabric API also defines other stages, such as BEFORE_ENTITIES and
 * LAST.
 */
public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(listeners -> context -> {
        for (Start listener : listeners) {
            listener.onStart(context);
        }
    });
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> {
        for (AfterEntities listener : listeners) {
            listener.afterEntities(context);
        }
    });
    public static final Event<End> END = new Event<>(listeners -> context -> {
        for (End listener : listeners) {
            listener.onEnd(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
