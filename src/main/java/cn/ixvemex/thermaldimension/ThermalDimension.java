/*
 * Mod entry point. It registers the server config spec, hooks the config load and reload handlers
 * on the mod bus, and puts the game-event listener on the Forge bus.
 */
package cn.ixvemex.thermaldimension;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the native Forge configuration for changing Thermal Expansion
 * machine speed by dimension.
 *
 */
@Mod(value = ThermalDimension.MOD_ID)
public final class ThermalDimension {

    public static final String MOD_ID = "thermaldimension";

    public ThermalDimension() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // A SERVER config is loaded when a server starts, so apply first runs then and not during
        // mod construction.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                ThermalDimensionConfig.SPEC,
                "thermaldimension-server.toml");
        // Loading and Reloading arrive on the mod bus. The tick, chunk and placement handlers go
        // to the game bus through registerGameListener.
        modBus.addListener(ThermalDimensionConfig::onConfigLoading);
        modBus.addListener(ThermalDimensionConfig::onConfigReloading);
        ThermalDimensionConfig.registerGameListener();
    }
}
