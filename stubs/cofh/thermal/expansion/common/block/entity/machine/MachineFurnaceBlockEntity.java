// Stand-in for Thermal Expansion's furnace block entity.
package cofh.thermal.expansion.common.block.entity.machine;

import cofh.thermal.core.block.entity.MachineBlockEntity;
import cofh.thermal.core.util.managers.machine.FurnaceRecipeManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MachineFurnaceBlockEntity extends MachineBlockEntity {

    /**
     * Thermal's takes pos and block state, not level.
     */
    public MachineFurnaceBlockEntity(Level level, BlockPos pos) {
        super(level, pos, FurnaceRecipeManager.instance());
    }
}
