// Stand-in for Minecraft's ChunkPos: the 16x16 column that holds a block position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {

    public final int x;
    public final int z;

    public ChunkPos(BlockPos pos) {
        this.x = pos.x >> 4;
        this.z = pos.z >> 4;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && x == pos.x && z == pos.z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }
}
