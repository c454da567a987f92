/*
 * Sets the loader's reported mod list and checks the LodBackend that LoaderAccess.backend() picks:
 * VANILLA with neither distanthorizons nor voxy, DH or VOXY for one, CONFLICT for both.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class LodBackendTest {
    @Test
    void loadedLodModsSelectTheBackend() {
        var loader = FabricLoader.getInstance();
        try {
            loader.setLoadedMods(List.of("fabric-api"));
            assertEquals(LodBackend.VANILLA, LoaderAccess.backend());
            loader.setLoadedMods(List.of("distanthorizons"));
            assertEquals(LodBackend.DH, LoaderAccess.backend());
            loader.setLoadedMods(List.of("voxy"));
            assertEquals(LodBackend.VOXY, LoaderAccess.backend());
            loader.setLoadedMods(List.of("voxy", "distanthorizons"));
            assertEquals(LodBackend.CONFLICT, LoaderAccess.backend());
        } finally {
            // Empties the list so later tests in the same JVM see no loaded mods.
            loader.setLoadedMods(List.of());
        }
    }
}
