// Host side of the Iris stand-in: the shader pack in use, the gbuffer matrices of each frame and the shadow pass.
package standin.mods;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import org.joml.Matrix4f;

final class Iris {
    private Iris() {
    }

    static boolean packInUse() {
        return net.irisshaders.iris.Iris.getCurrentPack().isPresent();
    }

    static void beginFrame(Matrix4f projection, Matrix4f view, Matrix4f lodProjection, boolean shadow) {
        CapturedRenderingState.INSTANCE.capture(projection, view);
        DHCompat.setProjection(lodProjection);
        ShadowRenderingState.setRendering(shadow);
    }

    static void endFrame() {
        ShadowRenderingState.setRendering(false);
    }

    static void command(String[] a) {
        if (a.length >= 3 && a[1].equals("pack")) {
            if (a[2].equals("off")) {
                net.irisshaders.iris.Iris.setCurrentPack(null);
            } else {
                Path root = FabricLoader.getInstance().getGameDir().resolve("shaderpacks").resolve(a[2]);
                if (!a[2].matches("[^/\\\\]+") || !Files.exists(root)) throw new IllegalArgumentException("no shader pack " + root);
                net.irisshaders.iris.Iris.setCurrentPack(new net.irisshaders.iris.Iris.Pack(a[2], root));
            }
        } else if (a.length > 1) {
            throw new IllegalArgumentException("iris [pack NAME|off]");
        }
        System.out.println("[iris] shader pack " + (packInUse() ? net.irisshaders.iris.Iris.getCurrentPackName() + " in use" : "off"));
    }
}
