// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level and its block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {

    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    /** Creates the chunk that holds pos and adds it to its level. */
    public LevelChunk(Level level, BlockPos pos) {
        this.level = level;
        this.pos = new ChunkPos(pos);
        level.chunks.put(this.pos, this);
    }

    public Level m_62953_() {
        return level;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }
}
