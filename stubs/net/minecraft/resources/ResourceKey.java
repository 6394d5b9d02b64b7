// Stand-in for Minecraft's ResourceKey: only the members that the mod calls.
package net.minecraft.resources;

public final class ResourceKey<T> {

    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_135782_() {
        return location;
    }
}
