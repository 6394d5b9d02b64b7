// Stand-in for Thermal Expansion's furnace recipe manager.
package cofh.thermal.core.util.managers.machine;

public class FurnaceRecipeManager extends PoweredRecipeManager {

    private static final FurnaceRecipeManager INSTANCE = new FurnaceRecipeManager();

    public static FurnaceRecipeManager instance() {
        return INSTANCE;
    }
}
