/*
 * Maps seeds and keys to one of eight built-in skins and their render layers. The layers are built
 * once in the static block, choosing slim or wide textures by index parity. choose hashes a seed
 * to an index, and key and fromKey convert between an index and its translation key.
 */
package priteno.traffic;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

/** Built-in player skins for traffic figures. */
final class TrafficSkins {
    private TrafficSkins() {}

    private static final String[] IDS = {
            "steve", "alex", "noor", "ari", "efe", "zuri", "sunny", "kai"
    };
    /**
     * Parallel to IDS; filled in the static block below.
     */
    private static final class_1921[] LAYERS = new class_1921[IDS.length];

    static {
        for (int i = 0; i < IDS.length; i++) {
            String path = "minecraft:textures/entity/player/" + (slim(i) ? "slim/" : "wide/")
                    + IDS[i] + ".png";
            LAYERS[i] = class_1921.method_23578(class_2960.method_12829(path));
        }
    }

    static int count() { return IDS.length; }

    /** Hashes the seed to one of the eight skins. */
    static int choose(long seed) {
        // Folds the high 32 bits into the low ones, multiplies by a constant, then shifts right by
        // 29 and keeps three bits (bits 29 to 31 of the product), giving 0..7 to match the eight
        // IDS.
        return (int) ((seed ^ (seed >>> 32)) * 0x9E3779B9L >>> 29) & 7;
    }

    /** Odd indices use the slim arm model. */
    static boolean slim(int index) { return (index & 1) != 0; }
    static String key(int index) { return "traffic.driver." + IDS[index]; }
    static class_1921 layer(int index) { return LAYERS[index]; }

    /**
     * Linear search over the skins; an unknown or null key gives -1.
     */
    static int fromKey(String key) {
        for (int i = 0; i < IDS.length; i++) {
            if (key(i).equals(key)) return i;
        }
        return -1;
    }
}
