// Stand-in for Minecraft's Level: a dimension holding chunks, on the client or the server side.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level implements LevelAccessor {

    public final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    public Level(String dimension, boolean clientSide) {
        this.dimension = new ResourceKey<>(ResourceLocation.m_135820_(dimension));
        this.clientSide = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    /** The dimension key. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** The block entity at a position, or null. */
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }
}
