// Example server, a stand-in for the Forge server's part: it constructs the mod, loads and reloads
// its config, and posts chunk, placement and tick events on two levels.
// Run: mvn -q compile exec:java [-Dexec.args=<config folder>]; each line read reloads the config.
package net.minecraftforge.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import cn.ixvemex.thermaldimension.ThermalDimension;
import cofh.thermal.core.block.entity.MachineBlockEntity;
import cofh.thermal.expansion.common.block.entity.machine.MachineFurnaceBlockEntity;
import cofh.thermal.expansion.common.block.entity.machine.MachinePulverizerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ExampleServer {

    private static final List<LevelChunk> CHUNKS = new ArrayList<>();

    private ExampleServer() {
    }

    public static void main(String[] args) throws IOException {
        // The config folder comes from the first argument or a fixed relative path here, whereas
        // the Forge server keeps server configs in each world's serverconfig folder.
        Path folder = Path.of(args.length > 0 ? args[0] : "run/serverconfig");
        ModList.get().setLoadedMods("thermal", "thermal_expansion");
        new ThermalDimension();
        loadConfigs(folder, ModConfigEvent.Loading::new);

        for (String dimension : List.of("minecraft:overworld", "minecraft:the_nether")) {
            Level level = new Level(dimension, false);
            LevelChunk chunk = new LevelChunk(level, new BlockPos(0, 0, 0));
            new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
            new MachinePulverizerBlockEntity(level, new BlockPos(2, 64, 2));
            new BlockEntity(level, new BlockPos(3, 64, 3));
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
            CHUNKS.add(chunk);
        }
        LevelChunk netherChunk = CHUNKS.get(1);
        Level nether = netherChunk.m_62953_();
        BlockPos placed = new BlockPos(4, 64, 4);
        new MachineFurnaceBlockEntity(nether, placed);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(nether, placed));
        tickAndPrint("loaded; press Enter to reload " + folder.toAbsolutePath());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Each line read reloads every registered config here, whereas Forge reloads a config and
        // posts Reloading when its file changes on disk.
        while (input.readLine() != null) {
            loadConfigs(folder, ModConfigEvent.Reloading::new);
            tickAndPrint("reloaded");
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(nether, netherChunk));
        tickAndPrint("the nether chunk unloaded");
    }

    private static void loadConfigs(Path folder, Function<ModConfig, ModConfigEvent> event)
            throws IOException {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(folder);
            FMLJavaModLoadingContext.get().getModEventBus().post(event.apply(config));
        }
    }

    /** Ticks each level and prints, per machine, its ticks during the tick and after it. */
    private static void tickAndPrint(String title) {
        System.out.println("-- " + title);
        for (LevelChunk chunk : CHUNKS) {
            Level level = chunk.m_62953_();
            List<MachineBlockEntity> machines = chunk.m_62954_().values().stream()
                    .filter(MachineBlockEntity.class::isInstance)
                    .map(MachineBlockEntity.class::cast)
                    .toList();
            // Only the START and END level tick events are posted here; no block entity is ticked
            // between them, unlike a real server tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(
                    LogicalSide.SERVER, TickEvent.Phase.START, level));
            List<Integer> ticksDuring = machines.stream().map(machine -> machine.baseProcessTick).toList();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(
                    LogicalSide.SERVER, TickEvent.Phase.END, level));
            for (int i = 0; i < machines.size(); i++) {
                MachineBlockEntity machine = machines.get(i);
                System.out.printf("%-20s %-29s at %-8s ticks during the tick %5d, after it %5d, base power %5d%n",
                        level.m_46472_().m_135782_(), machine.getClass().getSimpleName(),
                        machine.m_58899_(), ticksDuring.get(i), machine.baseProcessTick,
                        machine.manager.getBasePower());
            }
        }
    }
}
