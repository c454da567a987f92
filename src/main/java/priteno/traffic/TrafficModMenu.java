package priteno.traffic;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Registers with Mod Menu, using TrafficScreen's constructor as the configuration screen factory.
 */
public final class TrafficModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return TrafficScreen::new;
    }
}
