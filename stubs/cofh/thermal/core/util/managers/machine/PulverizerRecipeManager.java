// Stand-in for Thermal Expansion's pulverizer recipe manager.
package cofh.thermal.core.util.managers.machine;

public class PulverizerRecipeManager extends PoweredRecipeManager {

    private static final PulverizerRecipeManager INSTANCE = new PulverizerRecipeManager();

    public static PulverizerRecipeManager instance() {
        return INSTANCE;
    }
}
