// Stand-in for Thermal Expansion: a machine block entity and the ticks that one process takes.
package cofh.thermal.core.block.entity;

import cofh.thermal.core.util.managers.machine.PoweredRecipeManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MachineBlockEntity extends BlockEntity {

    public final PoweredRecipeManager manager;
    /** Starts at the manager's current base power. */
    public int baseProcessTick;

    public MachineBlockEntity(Level level, BlockPos pos, PoweredRecipeManager manager) {
        super(level, pos);
        this.manager = manager;
        this.baseProcessTick = manager.getBasePower();
    }
}
