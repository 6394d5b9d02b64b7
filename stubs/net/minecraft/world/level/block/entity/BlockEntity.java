// Stand-in for Minecraft's BlockEntity: a block entity placed at a position of a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class BlockEntity {

    private final Level level;
    private final BlockPos pos;

    /** Creates the block entity and puts it into the loaded chunk at pos. */
    public BlockEntity(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
        level.chunks.get(new ChunkPos(pos)).m_62954_().put(pos, this);
    }

    public Level m_58904_() {
        return level;
    }

    public BlockPos m_58899_() {
        return pos;
    }
}
