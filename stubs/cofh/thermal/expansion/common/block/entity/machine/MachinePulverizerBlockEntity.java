// Stand-in for Thermal Expansion's pulverizer block entity.
package cofh.thermal.expansion.common.block.entity.machine;

import cofh.thermal.core.block.entity.MachineBlockEntity;
import cofh.thermal.core.util.managers.machine.PulverizerRecipeManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MachinePulverizerBlockEntity extends MachineBlockEntity {

    /**
     * Thermal's takes pos and block state, not level.
     */
    public MachinePulverizerBlockEntity(Level level, BlockPos pos) {
        super(level, pos, PulverizerRecipeManager.instance());
    }
}
