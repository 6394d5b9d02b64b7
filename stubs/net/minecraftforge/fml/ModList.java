// Stand-in for Forge's ModList: answers from the mod ids that the host loaded.
package net.minecraftforge.fml;

import java.util.Set;

public final class ModList {

    private static final ModList INSTANCE = new ModList();
    private Set<String> loadedMods = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the host with the ids of the mods that it loaded. */
    public void setLoadedMods(String... modIds) {
        loadedMods = Set.of(modIds);
    }

    public boolean isLoaded(String modId) {
        return loadedMods.contains(modId);
    }
}
