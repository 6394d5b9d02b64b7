// Stand-in for Minecraft's LevelAccessor: only the member that the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor {

    /** Whether this is a client-side level. */
    boolean m_5776_();
}
