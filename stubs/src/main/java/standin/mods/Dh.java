// Host side of the Distant Horizons stand-in: its config and render proxy, the LOD pass of each frame with its event, and LOD columns.
package standin.mods;

import java.util.Locale;
import java.util.StringJoiner;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderCleanupEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import org.joml.Matrix4f;

final class Dh {
    private static final Value<EDhApiRendererMode> MODE = new Value<>(EDhApiRendererMode.DEFAULT);
    private static final Value<Integer> DISTANCE = new Value<>(128);
    private static final IDhApiGraphicsConfig GRAPHICS = new IDhApiGraphicsConfig() {
        @Override
        public IDhApiConfigValue<EDhApiRendererMode> renderingMode() {
            return MODE;
        }

        @Override
        public IDhApiConfigValue<Integer> chunkRenderDistance() {
            return DISTANCE;
        }
    };
    private static LodGround ground;
    private static String reported;

    private Dh() {
    }

    private static final class Value<T> implements IDhApiConfigValue<T> {
        private T value;

        Value(T value) {
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }
    }

    private static final class Proxy implements IDhApiRenderProxy {
        @Override
        public EDhApiDepthDirection getDepthDirection() {
            return EDhApiDepthDirection.FORWARD_Z;
        }

        @Override
        public EDhApiDepthRange getDepthRange() {
            return EDhApiDepthRange.NEG_ONE_TO_POS_ONE;
        }

        @Override
        public DhApiResult<Integer> getDhDepthTextureGlId() {
            return ground == null ? DhApiResult.createFail("no LOD frame rendered yet") : DhApiResult.createSuccess(ground.depth);
        }
    }

    static void init(boolean gl) {
        IDhApiConfig configs = () -> GRAPHICS;
        DhApi.Delayed.configs = configs;
        if (gl) DhApi.Delayed.renderProxy = new Proxy();
        System.out.println("[dh] Distant Horizons stand-in ready: " + state() + (gl ? "" : "; no GL, so no LOD rendering and no render proxy"));
    }

    static String state() {
        return "rendering mode " + MODE.value + ", chunk render distance " + DISTANCE.value
                + (ground == null ? "" : ", LOD depth texture " + ground.depth);
    }

    static double blocks() {
        return DISTANCE.value * 16.0;
    }

    static Matrix4f projection(class_310 client) {
        return LodGround.projection(client.width, client.height, blocks());
    }

    /** The LOD pass of a frame: draws the LOD ground depth, then fires the before-cleanup event with the frame's matrices. */
    static void render(class_310 client, Matrix4f projection, Matrix4f view, double eyeY, boolean shadow) {
        if (MODE.value == EDhApiRendererMode.DISABLED || DhApi.Delayed.renderProxy == null) return;
        if (ground == null) ground = new LodGround(client.width, client.height);
        Matrix4f lodProjection = projection(client);
        ground.draw(lodProjection, view, eyeY, blocks());
        String now = String.format(Locale.ROOT, "LOD depth texture %d (%dx%d, forward-Z, -1..1): ground drawn to %.0f blocks covers %d px",
                ground.depth, ground.width, ground.height, blocks(), ground.covered());
        if (!now.equals(reported)) System.out.println("[dh] " + now);
        reported = now;
        DhApiRenderParam frame = new DhApiRenderParam(new DhApiMat4f(projection), new DhApiMat4f(view), new DhApiMat4f(lodProjection), new DhApiMat4f(view));
        for (DhApiBeforeRenderCleanupEvent handler : DhApi.events.handlers(DhApiBeforeRenderCleanupEvent.class)) {
            try {
                handler.beforeCleanup(new DhApiEventParam<>(frame));
            } catch (RuntimeException | LinkageError e) {
                System.out.println("[dh] before-cleanup handler " + handler.getClass().getName() + " failed" + (shadow ? " (shadow pass)" : "") + ": " + e);
            }
        }
    }

    static void command(String[] a) {
        if (a.length >= 3 && a[1].equals("distance")) {
            DISTANCE.value = Math.max(1, Integer.parseInt(a[2]));
        } else if (a.length >= 3 && a[1].equals("mode")) {
            MODE.value = EDhApiRendererMode.valueOf(a[2].toUpperCase(Locale.ROOT));
        } else if (a.length > 1) {
            throw new IllegalArgumentException("dh [distance CHUNKS | mode DEFAULT|DISABLED]");
        }
        System.out.println("[dh] " + state());
    }

    /** Builds the LOD render column at x z from the world's blocks, top block down to the ground, and prints what it keeps. */
    static void column(class_1937 world, int x, int z) {
        int top = world.store.top(x, z, state -> !state.method_26215());
        int bottom = Math.min(top, class_1937.Store.GROUND);
        IBlockStateWrapper[] column = new IBlockStateWrapper[top - bottom + 1];
        for (int y = top; y >= bottom; y--) column[top - y] = new Block(world, new class_2338(x, y, z));
        byte[] materials = new byte[column.length];
        int kept = FullDataToRenderDataTransformer.setRenderColumnView(column, materials);
        StringJoiner blocks = new StringJoiner("; ");
        for (int i = 0; i < column.length; i++) {
            blocks.add((top - i) + " " + column[i].getSerialString() + (materials[i] == FullDataToRenderDataTransformer.LEFT_OUT
                    ? " left out" : " kept as " + material(materials[i])));
        }
        System.out.println("[dh] column " + x + " " + z + ": kept " + kept + " of " + column.length + " block(s): " + blocks);
    }

    private static String material(byte index) {
        for (EDhApiBlockMaterial material : EDhApiBlockMaterial.values()) if (material.index == index) return material.name();
        return "material " + index;
    }

    private record Block(class_1937 world, class_2338 pos) implements IBlockStateWrapper {
        private class_2680 state() {
            return world.method_8320(pos);
        }

        @Override
        public boolean isSolid() {
            class_2680 state = state();
            return !state.method_26215() && state.method_26234(world, pos);
        }

        /**
         * Only AIR, STONE and UNKNOWN come out here, while Distant Horizons' own block wrapper
         * picks among its fuller material set, such as leaves, water or wood, by block.
         */
        @Override
        public byte getMaterialId() {
            class_2680 state = state();
            if (state.method_26215()) return EDhApiBlockMaterial.AIR.index;
            return isSolid() ? EDhApiBlockMaterial.STONE.index : EDhApiBlockMaterial.UNKNOWN.index;
        }

        @Override
        public String getSerialString() {
            String state = state().toString();
            int properties = state.indexOf('[');
            return properties < 0 ? state : state.substring(0, properties) + "_STATE_{" + state.substring(properties + 1, state.length() - 1) + "}";
        }
    }
}
