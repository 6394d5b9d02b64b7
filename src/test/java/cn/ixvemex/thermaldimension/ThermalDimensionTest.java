/*
 * Drives the mod through the event buses the way Forge would: the mod is constructed once, and
 * each test writes a [machine_speed] TOML file into a temporary folder, loads it through the
 * registered ModConfig and posts a Reloading event. It then builds levels, chunks and Thermal
 * machines from the stubs and posts chunk, placement and server tick events. Checks fall on the
 * recipe managers' base power and on each machine's baseProcessTick, read between the START and
 * END phases of a level tick. The recipe managers are static singletons that keep their state
 * across tests, and the folder and config are shared, so every test except the first-load one
 * starts by loading a config of its own.
 */
package cn.ixvemex.thermaldimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import cofh.thermal.core.block.entity.MachineBlockEntity;
import cofh.thermal.core.util.managers.machine.FurnaceRecipeManager;
import cofh.thermal.core.util.managers.machine.PulverizerRecipeManager;
import cofh.thermal.expansion.common.block.entity.machine.MachineFurnaceBlockEntity;
import cofh.thermal.expansion.common.block.entity.machine.MachinePulverizerBlockEntity;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod as the host joins it: constructed once, its config loaded through ModConfig. */
class ThermalDimensionTest {

    /**
     * Chunk (0,0) covers block x and z 0 to 15, so every machine below lands in the one chunk that
     * level() creates; a position outside it has no chunk, and the BlockEntity stub would fail to
     * put the machine there.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);
    private static final String NETHER = "minecraft:the_nether";

    /**
     * Static, so JUnit gives the whole class one folder, and every load() overwrites the same
     * config file in it.
     */
    @TempDir
    static Path folder;
    /**
     * The first config registered with ModLoadingContext by constructing the mod; shared by all
     * tests.
     */
    private static ModConfig config;

    /** Outside Thermal's package, with the same field: not a Thermal machine. */
    static final class MachineOvenBlockEntity extends MachineBlockEntity {
        MachineOvenBlockEntity(Level level, BlockPos pos) {
            // Built on the furnace's recipe manager, so it starts at the same base power as a
            // furnace, and only its class tells the two apart.
            super(level, pos, FurnaceRecipeManager.instance());
        }
    }

    @BeforeAll
    static void constructMod() {
        // Constructed before getConfigs() is read, because the tests take that list's first entry
        // as the mod's config.
        new ThermalDimension();
        config = ModLoadingContext.get().getConfigs().get(0);
    }

    @BeforeEach
    void loadThermal() {
        // Runs before each test, so Thermal counts as present again even after
        // withoutThermalNothingChanges has cleared the list.
        ModList.get().setLoadedMods("thermal", "thermal_expansion");
    }

    /** Writes the [machine_speed] section from lines, loads it and posts the reload. */
    private static void load(String... lines) throws IOException {
        // The lines sit under [machine_speed], so a key such as machines.furnace is a dotted key
        // inside that table.
        Files.writeString(folder.resolve(config.getFileName()),
                "[machine_speed]\n" + String.join("\n", lines) + "\n");
        // Loading is followed by a Reloading post on the mod bus, the event that a reload of the
        // file produces in Forge.
        config.load(folder);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
    }

    /** A level with one chunk at the origin. */
    private static Level level(String dimension, boolean clientSide) {
        Level level = new Level(dimension, clientSide);
        // The LevelChunk stub adds itself to the level's chunk map, and the BlockEntity
        // constructor needs that chunk before any machine is made.
        new LevelChunk(level, ORIGIN);
        return level;
    }

    /** Posts the load or the unload of the chunk at the origin. */
    private static void post(Level level, boolean load) {
        LevelChunk chunk = level.chunks.get(new ChunkPos(ORIGIN));
        MinecraftForge.EVENT_BUS.post(load ? new ChunkEvent.Load(level, chunk) : new ChunkEvent.Unload(level, chunk));
    }

    private static void tick(Level level, TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, phase, level));
    }

    /** The machine's ticks during a server tick of its level. */
    private static int duringTick(MachineBlockEntity machine) {
        // Reads the value between START and END; the expected values below show it scaled during
        // the tick and put back after END.
        tick(machine.m_58904_(), TickEvent.Phase.START);
        int ticks = machine.baseProcessTick;
        tick(machine.m_58904_(), TickEvent.Phase.END);
        return ticks;
    }

    /** The ticks of a furnace and a pulverizer in a newly loaded nether chunk, during a tick. */
    private static List<Integer> netherFurnaceAndPulverizerTicks() {
        Level nether = level(NETHER, false);
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(nether, new BlockPos(1, 64, 1));
        MachineBlockEntity pulverizer = new MachinePulverizerBlockEntity(nether, new BlockPos(2, 64, 2));
        // Posted after both machines exist, so the load event finds them in the chunk.
        post(nether, true);
        return List.of(duringTick(furnace), duringTick(pulverizer));
    }

    @Test
    void firstLoadWritesEveryKeyWithItsDefault() throws IOException {
        // A subfolder with no config file yet, so loading it has to write the defaults.
        Path fresh = folder.resolve("fresh");
        // No Reloading event is posted here; the checks look only at the written file.
        config.load(fresh);
        CommentedConfig written = TomlFormat.instance().createParser()
                .parse(Files.readString(fresh.resolve("thermaldimension-server.toml")));
        List<String> keys = List.of("global_multiplier", "default_dimension_multiplier",
                "machines.furnace", "machines.sawmill", "machines.pulverizer", "machines.smelter",
                "machines.insolator", "machines.centrifuge", "machines.press", "machines.crucible",
                "machines.chiller", "machines.refinery", "machines.pyrolyzer", "machines.bottler",
                "machines.brewer", "machines.crystallizer", "machines.crafter");
        // Each of the 17 keys is expected to read 1.0 and to carry a comment.
        for (String key : keys) {
            assertEquals(1.0, written.<Double>get("machine_speed." + key), key);
            assertNotNull(written.getComment("machine_speed." + key), key);
        }
        assertEquals(List.of(), written.get("machine_speed.dimension_overrides"));
        assertEquals(List.of(), written.get("machine_speed.machine_dimension_overrides"));
        assertNotNull(written.getComment("machine_speed"));
    }

    @Test
    void globalTimesMachineMultiplierSetsBasePowerWithinManagerRange() throws IOException {
        // Expected base power: pulverizer 4000 × 2.0 × 1.5 = 12000; furnace 4000 × 2.0 × 0.1 =
        // 800, raised to the manager minimum of 1000.
        load("global_multiplier = 2.0", "machines.pulverizer = 1.5", "machines.furnace = 0.1");
        assertEquals(12000, PulverizerRecipeManager.instance().getBasePower());
        assertEquals(1000, FurnaceRecipeManager.instance().getBasePower());
        // This file omits machines.pulverizer, so it falls back to 1.0: 4000 × 20 = 80000, capped
        // at the manager maximum of 16000.
        load("global_multiplier = 20");
        assertEquals(16000, PulverizerRecipeManager.instance().getBasePower());
    }

    @Test
    void reloadScalesFromOriginalBaseAndKeepsMachineRatio() throws IOException {
        // Starts from the default multipliers, so the shared managers are back at 4000 whatever an
        // earlier test left.
        load();
        Level level = level(NETHER, false);
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
        post(level, true);
        load("global_multiplier = 2.0");
        assertEquals(8000, FurnaceRecipeManager.instance().getBasePower());
        assertEquals(8000, furnace.baseProcessTick);
        // Sets the furnace to 1.5 times its manager's 8000.
        furnace.baseProcessTick = 12000;
        // The 1.5 applies to the original 4000, not to the current 8000, giving 6000; the furnace
        // keeps its 1.5 ratio, giving 9000.
        load("global_multiplier = 1.5");
        assertEquals(6000, FurnaceRecipeManager.instance().getBasePower());
        assertEquals(9000, furnace.baseProcessTick);
    }

    /** Forge reloads a config on its file watcher thread, while the server thread goes on. */
    @Test
    void reloadOnTheWatcherThreadWhileTheServerTicksAndLoadsChunks() throws IOException {
        // Expected during a tick: 4000 × 2.0 × 1.5 = 12000.
        load("global_multiplier = 2.0", "default_dimension_multiplier = 1.5");
        Level level = level(NETHER, false);
        // Sixteen more furnaces along the chunk's row at z = 0 give each load and unload more
        // machines to go through while the reloads run.
        for (int x = 0; x < 16; x++) {
            new MachineFurnaceBlockEntity(level, new BlockPos(x, 64, 0));
        }
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
        // 5000 reloads of an unchanged file run on another thread, as Forge's watcher would run
        // them.
        CompletableFuture<Void> reloads = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 5000; i++) {
                FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
            }
        });
        // The server thread keeps loading, ticking and unloading the chunk until the reloads
        // finish.
        while (!reloads.isDone()) {
            post(level, true);
            duringTick(furnace);
            post(level, false);
        }
        reloads.join();
        // After both threads are done, one more load must still give 12000: neither the races nor
        // the repeated reloads may compound the multipliers.
        post(level, true);
        assertEquals(12000, duringTick(furnace));
    }

    @Test
    void serverTickUsesMachineThenDimensionThenDefaultMultiplier() throws IOException {
        load("default_dimension_multiplier = 2.0",
                "dimension_overrides = [\"minecraft:the_nether=1.5\"]",
                "machine_dimension_overrides = [\"furnace|minecraft:the_nether=3.0\"]");
        Level nether = level(NETHER, false);
        Level overworld = level("minecraft:overworld", false);
        MachineBlockEntity netherFurnace = new MachineFurnaceBlockEntity(nether, new BlockPos(1, 64, 1));
        MachineBlockEntity netherPulverizer = new MachinePulverizerBlockEntity(nether, new BlockPos(2, 64, 2));
        MachineBlockEntity overworldFurnace = new MachineFurnaceBlockEntity(overworld, new BlockPos(1, 64, 1));
        post(nether, true);
        post(overworld, true);

        // Only the nether ticks. The nether furnace gets 4000 × 3.0 from its machine-and-dimension
        // entry, giving 12000. The nether pulverizer gets 4000 × 1.5 from the dimension entry,
        // giving 6000. The overworld furnace stays at 4000.
        tick(nether, TickEvent.Phase.START);
        assertEquals(12000, netherFurnace.baseProcessTick);
        assertEquals(6000, netherPulverizer.baseProcessTick);
        assertEquals(4000, overworldFurnace.baseProcessTick);
        tick(nether, TickEvent.Phase.END);
        // After END both nether machines return to their unscaled 4000.
        assertEquals(4000, netherFurnace.baseProcessTick);
        assertEquals(4000, netherPulverizer.baseProcessTick);
        // The overworld has no override, so the default 2.0 gives 8000.
        assertEquals(8000, duringTick(overworldFurnace));
    }

    @Test
    void tracksServerThermalMachinesUntilTheirChunkUnloads() throws IOException {
        load("default_dimension_multiplier = 2.0");
        Level level = level(NETHER, false);
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
        // Same base class and field, but expected to stay at 4000.
        MachineBlockEntity oven = new MachineOvenBlockEntity(level, new BlockPos(2, 64, 2));
        // A client-side level, whose furnace is expected to stay at 4000.
        Level client = level(NETHER, true);
        MachineBlockEntity clientFurnace = new MachineFurnaceBlockEntity(client, new BlockPos(1, 64, 1));
        post(level, true);
        post(client, true);
        BlockPos placed = new BlockPos(3, 64, 3);
        // Made after the chunk loaded, so only the placement event below can make this pulverizer
        // known.
        MachineBlockEntity pulverizer = new MachinePulverizerBlockEntity(level, placed);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, placed));

        // The default 2.0 applies to tracked server machines: 8000.
        assertEquals(8000, duringTick(furnace));
        assertEquals(8000, duringTick(pulverizer));
        assertEquals(4000, duringTick(oven));
        assertEquals(4000, duringTick(clientFurnace));
        // After the unload, neither machine is scaled any more.
        post(level, false);
        assertEquals(4000, duringTick(furnace));
        assertEquals(4000, duringTick(pulverizer));
    }

    @Test
    void withoutThermalNothingChanges() throws IOException {
        // Run while Thermal still counts as loaded, so the shared managers go back to 4000 before
        // the mod list is cleared.
        load();
        ModList.get().setLoadedMods();
        Level level = level(NETHER, false);
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
        post(level, true);
        load("global_multiplier = 2.0", "default_dimension_multiplier = 2.0");
        assertEquals(4000, FurnaceRecipeManager.instance().getBasePower());
        assertEquals(4000, duringTick(furnace));
    }

    @Test
    void invalidOverrideEntriesAreIgnoredAndValidOnesApply() throws IOException {
        // Only the first entry of each list is valid. The others lack a value, give a non-number,
        // give 50 or 0.01 (expected to be refused), give a bad id or an unknown machine, or have
        // no machine part.
        load("dimension_overrides = [\"minecraft:the_nether=1.5\", \"minecraft:the_nether\","
                        + " \"minecraft:the_nether=fast\", \"minecraft:the_nether=50\", \"Nether Bad=2.0\"]",
                "machine_dimension_overrides = [\"furnace|minecraft:the_nether=3.0\","
                        + " \"furnace|minecraft:the_nether=0.01\", \"oven|minecraft:the_nether=2.0\","
                        + " \"furnace|bad id=2.0\", \"minecraft:the_nether=2.0\"]");
        // Furnace 4000 × 3.0 = 12000 and pulverizer 4000 × 1.5 = 6000; if the later 0.01 or 50
        // entries counted, the last-wins rule would give other values.
        assertEquals(List.of(12000, 6000), netherFurnaceAndPulverizerTicks());
    }

    @Test
    void lastValidDimensionEntryWinsAndMachineNamesMatchInAnyCase() throws IOException {
        load("dimension_overrides = [\"minecraft:the_nether=3.0\", \"minecraft:the_nether=1.5\"]",
                "machine_dimension_overrides = [\"PulVerizer|minecraft:the_nether=2.0\"]");
        // The later nether entry wins, so the furnace gets 4000 × 1.5 = 6000; PulVerizer matches
        // the pulverizer, which gets 4000 × 2.0 = 8000.
        assertEquals(List.of(6000, 8000), netherFurnaceAndPulverizerTicks());
    }

    @Test
    void machineChangeBetweenTicksBecomesItsConfiguredTicks() throws IOException {
        load("default_dimension_multiplier = 2.0");
        Level level = level(NETHER, false);
        MachineBlockEntity furnace = new MachineFurnaceBlockEntity(level, new BlockPos(1, 64, 1));
        post(level, true);
        // A first tick; after END the furnace is back at 4000.
        duringTick(furnace);
        // A change made between ticks, while the value is unscaled.
        furnace.baseProcessTick = 5000;
        // The new 5000 becomes the unscaled value: 5000 × 2.0 = 10000 during the tick, and 5000
        // after it.
        assertEquals(10000, duringTick(furnace));
        assertEquals(5000, furnace.baseProcessTick);
    }
}
