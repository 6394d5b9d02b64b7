// Stand-in for Thermal Expansion: the base power of a machine's recipes, within its min and max.
package cofh.thermal.core.util.managers.machine;

public class PoweredRecipeManager {

    private int basePower = 4000;

    public int getBasePower() {
        return basePower;
    }

    public void setBasePower(int basePower) {
        this.basePower = basePower;
    }

    public int getMinPower() {
        return 1000;
    }

    public int getMaxPower() {
        return 16000;
    }
}
