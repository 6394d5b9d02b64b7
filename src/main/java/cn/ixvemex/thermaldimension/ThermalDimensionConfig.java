/*
 * Builds a Forge server config for Thermal Expansion machine speeds and applies it in two layers.
 * On each load or reload, apply parses the dimension overrides. If both Thermal mods are loaded,
 * it then scales each recipe manager's base power by the global and per-machine multipliers
 * through reflection, and rescales tracked machines to the new base. GameListener tracks machine
 * block entities as chunks load and blocks are placed. On each server level tick it writes a
 * dimension-scaled value into each machine's baseProcessTick field at tick start and restores it
 * at tick end. The override maps and the tracked-machine map change only while the GameListener
 * monitor is held.
 */
package cn.ixvemex.thermaldimension;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads dimension-specific machine speed settings from native Forge config.
 *
 */
public final class ThermalDimensionConfig {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Bounds shared by every range-checked config value and by both override parsers. Because the
     * multipliers scale process ticks and base power, 20 slows a machine twentyfold and 0.05
     * speeds it up twentyfold.
     */
    private static final double MIN_MULTIPLIER = 0.05;
    private static final double MAX_MULTIPLIER = 20.0;

    /**
     * Package prefix a block entity class must have for isThermalMachine to accept it.
     */
    private static final String MACHINE_PACKAGE =
            "cofh.thermal.expansion.common.block.entity.machine.";
    /**
     * Lowercase machine keys. Each one names a per-machine config entry and a recipe manager class
     * derived in ensureManagerClasses, and these are the only names accepted in machine overrides.
     * machineName must produce these same keys from block entity class names.
     */
    private static final String[] MACHINE_NAMES = {
            "furnace",
            "sawmill",
            "pulverizer",
            "smelter",
            "insolator",
            "centrifuge",
            "press",
            "crucible",
            "chiller",
            "refinery",
            "pyrolyzer",
            "bottler",
            "brewer",
            "crystallizer",
            "crafter"
    };

    /**
     * Filled in MACHINE_NAMES order by the static block, so the config file lists the machines in
     * that order.
     */
    private static final Map<String, ForgeConfigSpec.DoubleValue> MACHINE_MULTIPLIERS =
            new LinkedHashMap<>();
    /**
     * Base power read from each manager the first time it is scaled. Later reloads scale from this
     * value, so multipliers do not compound: applying 1.5 twice leaves the power at original ×
     * 1.5, not × 2.25.
     */
    private static final Map<String, Integer> ORIGINAL_BASE_POWERS =
            new LinkedHashMap<>();
    /**
     * Resolved recipe manager classes by machine key. A machine whose class was not found is
     * absent here and is skipped by every reflective step.
     */
    private static final Map<String, Class<?>> MANAGER_CLASSES = new HashMap<>();
    /**
     * Parsed dimension_overrides, replaced as a whole on each apply.
     */
    private static final Map<ResourceLocation, Double> DIMENSION_MULTIPLIERS =
            new HashMap<>();
    /**
     * Machine key to dimension to multiplier. getDimensionMultiplier consults it before
     * DIMENSION_MULTIPLIERS.
     */
    private static final Map<String, Map<ResourceLocation, Double>>
            MACHINE_DIMENSION_MULTIPLIERS = new HashMap<>();
    /**
     * Keyed by object identity, so each block entity instance is its own entry regardless of how
     * it defines equals.
     */
    private static final Map<BlockEntity, MachineState> TRACKED_MACHINES =
            new IdentityHashMap<>();
    /**
     * Reloads run on the config watcher thread, so they change the tracked machines and the
     * override maps only under this listener's lock, which its server-thread handlers hold.
     */
    private static final GameListener GAME_LISTENER = new GameListener();

    /**
     * Used only during static initialization, to define every value before SPEC is built.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.DoubleValue GLOBAL_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue DEFAULT_DIMENSION_MULTIPLIER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIMENSION_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>>
            MACHINE_DIMENSION_OVERRIDES;

    static {
        // Opens the machine_speed section. The two pops at the end of this block close machines
        // and then this section.
        BUILDER.comment(
                "Thermal Expansion machine speed settings by dimension.",
                "A multiplier greater than 1.0 makes machines slower; a multiplier below 1.0 makes them faster.",
                "These settings affect Thermal Expansion machines only. Reload the server configuration after editing.")
                .push("machine_speed");
        GLOBAL_MULTIPLIER = BUILDER
                .comment("Speed multiplier applied to every Thermal Expansion machine.")
                .defineInRange("global_multiplier", 1.0, MIN_MULTIPLIER, MAX_MULTIPLIER);
        DEFAULT_DIMENSION_MULTIPLIER = BUILDER
                .comment("Multiplier used by dimensions without a specific override.")
                .defineInRange("default_dimension_multiplier", 1.0,
                        MIN_MULTIPLIER, MAX_MULTIPLIER);
        // The element check only requires an '='. The full format and range are checked later in
        // parseDimensionOverrides, which logs and skips bad entries.
        DIMENSION_OVERRIDES = BUILDER
                .comment(
                        "Dimension multiplier format: "
                                + "\"namespace:path=multiplier\", for example "
                                + "\"minecraft:the_nether=2.0\".",
                        "Only the last valid entry for a dimension is used. Values above 1.0 are slower; values below 1.0 are faster.")
                .defineListAllowEmpty("dimension_overrides", new ArrayList<>(),
                        value -> value instanceof String string
                                && string.contains("="));
        // Only checks for '|' and '='. The machine name, dimension and number are validated in
        // parseMachineDimensionOverrides.
        MACHINE_DIMENSION_OVERRIDES = BUILDER
                .comment(
                        "Machine-specific dimension multiplier format: "
                                + "\"machine|namespace:path=multiplier\", for example "
                                + "\"pulverizer|minecraft:the_nether=2.0\".",
                        "The machine-specific dimension multiplier overrides the general dimension multiplier for that machine.",
                        "Supported machine names: furnace, sawmill, pulverizer, smelter, insolator, centrifuge, press, crucible, chiller, refinery, pyrolyzer, bottler, brewer, crystallizer, crafter.")
                .defineListAllowEmpty("machine_dimension_overrides", new ArrayList<>(),
                        value -> value instanceof String string
                                && string.contains("|")
                                && string.contains("="));

        BUILDER.push("machines");
        // One range-checked entry per machine inside a machines subsection, for example
        // machines.pulverizer.
        for (String machineName : MACHINE_NAMES) {
            MACHINE_MULTIPLIERS.put(
                    machineName,
                    BUILDER.comment("Additional speed multiplier for the Thermal Expansion machine: "
                                    + machineName + ".")
                            .defineInRange(machineName, 1.0,
                                    MIN_MULTIPLIER, MAX_MULTIPLIER));
        }
        BUILDER.pop();
        BUILDER.pop();
        // SPEC is assigned here even though it is declared below. ThermalDimension registers it,
        // and both load handlers compare event specs against it.
        SPEC = BUILDER.build();
    }

    public static final ForgeConfigSpec SPEC;
    /**
     * Stays false until apply finds both Thermal mods. While it is false, onLevelTick and
     * registerMachine return at once.
     */
    private static boolean thermalAvailable;

    private ThermalDimensionConfig() {
    }

    /**
     * Both handlers run apply only when the event's config was built from SPEC. The first load and
     * every later reload take the same path.
     */
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) {
            apply();
        }
    }

    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            apply();
        }
    }

    public static void registerGameListener() {
        MinecraftForge.EVENT_BUS.register(GAME_LISTENER);
    }

    /**
     * Overrides are parsed even when Thermal is absent. The order of the steps matters: manager
     * classes must be resolved before powers are set, and powers must be set before tracked
     * machines are rescaled, because refreshTrackedMachineBaselines reads each new base power back
     * from its manager.
     */
    private static void apply() {
        parseDimensionOverrides();
        parseMachineDimensionOverrides();
        // Rechecked on every apply. A false result leaves manager powers and tracked machines as
        // they were and stops the tick handler.
        thermalAvailable = ModList.get().isLoaded("thermal_expansion")
                && ModList.get().isLoaded("thermal");
        if (!thermalAvailable) {
            LOGGER.warn("Thermal Expansion or thermal is not loaded; machine speed settings were not applied.");
            return;
        }
        ensureManagerClasses();
        applyConfiguredManagerPowers();
        synchronized (GAME_LISTENER) {
            refreshTrackedMachineBaselines();
        }
    }

    /**
     * Parses into a local map first, so the lock is held only for the final swap. Each entry is
     * split at its first '=': 'minecraft:the_nether=2.0' gives the dimension
     * 'minecraft:the_nether' and the value 2.0.
     */
    private static void parseDimensionOverrides() {
        Map<ResourceLocation, Double> parsed = new HashMap<>();
        for (String entry : DIMENSION_OVERRIDES.get()) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                LOGGER.warn("Ignoring invalid dimension override '{}'; expected namespace:path=multiplier.", entry);
                continue;
            }
            // A null result here is treated as invalid by the same check as a bad number.
            ResourceLocation dimension = ResourceLocation.m_135820_(parts[0].trim());
            try {
                double multiplier = Double.parseDouble(parts[1].trim());
                // NumberFormatException from parseDouble is an IllegalArgumentException, so one
                // catch covers unparsable text, a null dimension, NaN or infinity, and values
                // outside 0.05 to 20.
                if (dimension == null || !Double.isFinite(multiplier)
                        || multiplier < MIN_MULTIPLIER || multiplier > MAX_MULTIPLIER) {
                    throw new IllegalArgumentException();
                }
                parsed.put(dimension, multiplier);
            } catch (IllegalArgumentException invalidMultiplier) {
                LOGGER.warn("Ignoring invalid dimension override '{}'; expected namespace:path=number.", entry);
            }
        }
        synchronized (GAME_LISTENER) {
            DIMENSION_MULTIPLIERS.clear();
            DIMENSION_MULTIPLIERS.putAll(parsed);
        }
    }

    /**
     * Splits at the first '|' and then at the first '='. For example, 'Pulverizer |
     * minecraft:the_nether=2.0' yields machine 'pulverizer', dimension 'minecraft:the_nether' and
     * 2.0. The machine name is trimmed and lowercased before it is checked against MACHINE_NAMES.
     */
    private static void parseMachineDimensionOverrides() {
        Map<String, Map<ResourceLocation, Double>> parsed = new HashMap<>();
        for (String entry : MACHINE_DIMENSION_OVERRIDES.get()) {
            // The pipe is escaped because split takes a regex, and in a regex a bare | means
            // alternation.
            String[] machineAndOverride = entry.split("\\|", 2);
            if (machineAndOverride.length != 2) {
                LOGGER.warn("Ignoring invalid machine dimension override '{}'; expected machine|namespace:path=multiplier.", entry);
                continue;
            }

            String machineName = machineAndOverride[0].trim().toLowerCase(Locale.ROOT);
            if (!isSupportedMachine(machineName)) {
                LOGGER.warn("Ignoring machine dimension override '{}'; unknown machine '{}'.", entry, machineName);
                continue;
            }

            String[] dimensionAndMultiplier = machineAndOverride[1].split("=", 2);
            if (dimensionAndMultiplier.length != 2) {
                LOGGER.warn("Ignoring invalid machine dimension override '{}'; expected machine|namespace:path=multiplier.", entry);
                continue;
            }

            ResourceLocation dimension = ResourceLocation.m_135820_(dimensionAndMultiplier[0].trim());
            try {
                double multiplier = Double.parseDouble(dimensionAndMultiplier[1].trim());
                if (dimension == null || !Double.isFinite(multiplier)
                        || multiplier < MIN_MULTIPLIER || multiplier > MAX_MULTIPLIER) {
                    throw new IllegalArgumentException();
                }
                // Creates the inner map on a machine's first valid entry. A later entry for the
                // same machine and dimension replaces the earlier one.
                parsed.computeIfAbsent(machineName, ignored -> new HashMap<>())
                        .put(dimension, multiplier);
            } catch (IllegalArgumentException invalidMultiplier) {
                LOGGER.warn("Ignoring invalid machine dimension override '{}'; expected machine|namespace:path=number.", entry);
            }
        }
        synchronized (GAME_LISTENER) {
            MACHINE_DIMENSION_MULTIPLIERS.clear();
            MACHINE_DIMENSION_MULTIPLIERS.putAll(parsed);
        }
    }

    private static boolean isSupportedMachine(String machineName) {
        for (String supportedMachine : MACHINE_NAMES) {
            if (supportedMachine.equals(machineName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the classes only once. The early return fires as soon as any class has been found,
     * so missing classes are retried only while none has loaded. For example, 'pulverizer' becomes
     * cofh.thermal.core.util.managers.machine.PulverizerRecipeManager.
     */
    private static void ensureManagerClasses() {
        if (!MANAGER_CLASSES.isEmpty()) {
            return;
        }
        for (String machineName : MACHINE_NAMES) {
            String managerName = Character.toUpperCase(machineName.charAt(0))
                    + machineName.substring(1);
            String className = "cofh.thermal.core.util.managers.machine."
                    + managerName + "RecipeManager";
            try {
                // Class.forName also initializes the class. A class that cannot be found is logged
                // and its machine is left out of MANAGER_CLASSES.
                MANAGER_CLASSES.put(machineName, Class.forName(className));
            } catch (ClassNotFoundException missingThermal) {
                LOGGER.warn("Thermal machine manager is unavailable: {}", className);
            }
        }
    }

    /**
     * Calls each manager's static instance() method and its power getters and setter by
     * reflection. A manager missing one of these methods is logged and left unchanged, and the
     * loop continues with the next machine.
     */
    private static void applyConfiguredManagerPowers() {
        for (String machineName : MACHINE_NAMES) {
            Class<?> managerClass = MANAGER_CLASSES.get(machineName);
            if (managerClass == null) {
                continue;
            }
            try {
                Object manager = managerClass.getMethod("instance").invoke(null);
                Method getBasePower = managerClass.getMethod("getBasePower");
                Method getMinPower = managerClass.getMethod("getMinPower");
                Method getMaxPower = managerClass.getMethod("getMaxPower");
                Method setBasePower = managerClass.getMethod("setBasePower", int.class);

                Integer savedOriginalPower = ORIGINAL_BASE_POWERS.get(machineName);
                int originalPower;
                if (savedOriginalPower == null) {
                    originalPower = invokeInt(getBasePower, manager);
                    ORIGINAL_BASE_POWERS.put(machineName, originalPower);
                } else {
                    originalPower = savedOriginalPower;
                }

                int minPower = invokeInt(getMinPower, manager);
                int maxPower = invokeInt(getMaxPower, manager);
                // The global and machine multipliers combine as a product, ranging from 0.0025 to
                // 400. The dimension multiplier is not part of this, because it is applied to each
                // machine per tick. Example: base 4000 with global 1.5 and machine 2.0 gives
                // 12000, which is then clamped to the manager's own minimum and maximum power.
                double multiplier = GLOBAL_MULTIPLIER.get()
                        * MACHINE_MULTIPLIERS.get(machineName).get();
                int adjustedPower = (int) Math.round(originalPower * multiplier);
                setBasePower.invoke(manager, Math.max(minPower, Math.min(maxPower, adjustedPower)));
            } catch (IllegalAccessException
                    | NoSuchMethodException
                    | InvocationTargetException reflectionProblem) {
                LOGGER.error("Could not apply speed multiplier to Thermal machine {}", machineName, reflectionProblem);
            }
        }
    }

    /**
     * Goes through Number so a getter returning any numeric type works. intValue truncates a
     * result that is not an int.
     */
    private static int invokeInt(Method method, Object target)
            throws IllegalAccessException, InvocationTargetException {
        return ((Number) method.invoke(target)).intValue();
    }

    /**
     * Runs under the lock after manager powers change. Example: an old base of 4000 with a
     * configured value of 6000 gives a ratio of 1.5, so a new base of 8000 makes the configured
     * value 12000. That value is written to the field and recorded as last written. A stored base
     * of 0 or less falls back to a ratio of 1.0, and the result is never below 1.
     */
    private static void refreshTrackedMachineBaselines() {
        for (Map.Entry<BlockEntity, MachineState> entry : TRACKED_MACHINES.entrySet()) {
            MachineState state = entry.getValue();
            Integer managerBasePower = currentManagerBasePower(machineName(entry.getKey()));
            if (managerBasePower == null) {
                continue;
            }

            Integer currentTicks = getProcessTicks(state);
            // Comparing an Integer with an int unboxes it and compares values. A field value that
            // differs from the one this code last wrote was set by something else, so it becomes
            // the new configured value before rescaling.
            if (currentTicks != null && currentTicks != state.lastWrittenProcessTicks) {
                state.configuredProcessTicks = currentTicks;
            }

            // Keep the machine's own ratio to the manager base power when the base power changes.
            double augmentMultiplier = state.managerBasePower > 0
                    ? (double) state.configuredProcessTicks / state.managerBasePower
                    : 1.0;
            // Stored so that the next reload computes its ratio against this base.
            state.managerBasePower = managerBasePower;
            state.configuredProcessTicks = Math.max(1,
                    (int) Math.round(managerBasePower * augmentMultiplier));
            setProcessTicks(state, state.configuredProcessTicks);
            state.lastWrittenProcessTicks = state.configuredProcessTicks;
        }
    }

    /**
     * Returns null when the class is unresolved or reflection fails. Callers then skip the
     * machine, or in registerMachine fall back to the field's own value.
     */
    private static Integer currentManagerBasePower(String machineName) {
        Class<?> managerClass = MANAGER_CLASSES.get(machineName);
        if (managerClass == null) {
            return null;
        }
        try {
            Object manager = managerClass.getMethod("instance").invoke(null);
            return invokeInt(managerClass.getMethod("getBasePower"), manager);
        } catch (IllegalAccessException
                | NoSuchMethodException
                | InvocationTargetException reflectionProblem) {
            return null;
        }
    }

    /**
     * Returns null when the read fails, and callers then keep their stored configured value.
     */
    private static Integer getProcessTicks(MachineState state) {
        try {
            return state.processTicksField.getInt(state.machine);
        } catch (IllegalAccessException | IllegalArgumentException notReadable) {
            return null;
        }
    }

    /**
     * Tracks each block entity once, ignoring calls made before apply has enabled Thermal support,
     * null, non-machines and entities already tracked. The field's current value becomes both the
     * configured and the last written value. The manager's base power becomes the baseline for
     * later rescaling, or that same field value when the manager is unavailable.
     */
    private static void registerMachine(BlockEntity blockEntity) {
        if (!thermalAvailable || !isThermalMachine(blockEntity)
                || TRACKED_MACHINES.containsKey(blockEntity)) {
            return;
        }
        // The field may be declared in a superclass of the concrete machine class, so findField
        // searches up the hierarchy.
        Field processTicksField = findField(blockEntity.getClass(), "baseProcessTick");
        if (processTicksField == null) {
            LOGGER.warn("Could not find baseProcessTick on Thermal machine {}",
                    blockEntity.getClass().getName());
            return;
        }
        try {
            // getDeclaredField can return a non-public field, and without this step getInt and
            // setInt would throw IllegalAccessException.
            processTicksField.setAccessible(true);
            String machineName = machineName(blockEntity);
            int currentTicks = processTicksField.getInt(blockEntity);
            Integer managerBasePower = currentManagerBasePower(machineName);
            TRACKED_MACHINES.put(blockEntity, new MachineState(
                    blockEntity,
                    blockEntity.m_58904_(),
                    processTicksField,
                    currentTicks,
                    managerBasePower == null ? currentTicks : managerBasePower));
        } catch (IllegalAccessException | SecurityException accessProblem) {
            LOGGER.warn("Could not access baseProcessTick on Thermal machine {}",
                    blockEntity.getClass().getName());
        }
    }

    /**
     * Removes tracked entries matched to this chunk, by identity of m_58904_ against m_62953_ and
     * by ChunkPos equality, so machines in an unloaded chunk are no longer adjusted each tick.
     */
    private static void unregisterChunkMachines(LevelChunk chunk) {
        TRACKED_MACHINES.entrySet().removeIf(
                entry -> entry.getKey().m_58904_() == chunk.m_62953_()
                        && new ChunkPos(entry.getKey().m_58899_())
                        .equals(chunk.m_7697_()));
    }

    /**
     * getDeclaredField sees only the fields declared on one class, private ones included. The loop
     * climbs superclasses until getSuperclass returns null, and returns null if no class declares
     * the name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Strips the 'Machine' prefix and the 'BlockEntity' suffix, then lowercases the first letter:
     * 'MachinePulverizerBlockEntity' gives 'pulverizer'. Callers pass only tracked entities, which
     * isThermalMachine has already checked for both affixes.
     */
    private static String machineName(BlockEntity blockEntity) {
        String simpleName = blockEntity.getClass().getSimpleName();
        String machineName = simpleName.substring(
                "Machine".length(),
                simpleName.length() - "BlockEntity".length());
        return Character.toLowerCase(machineName.charAt(0))
                + machineName.substring(1);
    }

    /**
     * Returns false for null. Otherwise it requires both the machine package and a simple name of
     * the form Machine…BlockEntity.
     */
    private static boolean isThermalMachine(BlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.getClass().getName().startsWith(MACHINE_PACKAGE)
                && blockEntity.getClass().getSimpleName().startsWith("Machine")
                && blockEntity.getClass().getSimpleName().endsWith("BlockEntity");
    }

    /**
     * Lookup order is the machine-specific override for this dimension, then the general dimension
     * override, then default_dimension_multiplier. Example: with
     * 'pulverizer|minecraft:the_nether=2.0' and 'minecraft:the_nether=3.0', a pulverizer in that
     * dimension gets 2.0 and a smelter gets 3.0.
     */
    private static double getDimensionMultiplier(String machineName, Level level) {
        ResourceLocation dimension = level.m_46472_().m_135782_();
        Map<ResourceLocation, Double> machineOverrides =
                MACHINE_DIMENSION_MULTIPLIERS.get(machineName);
        if (machineOverrides != null && machineOverrides.containsKey(dimension)) {
            return machineOverrides.get(dimension);
        }
        return DIMENSION_MULTIPLIERS.getOrDefault(
                dimension, DEFAULT_DIMENSION_MULTIPLIER.get());
    }

    private static void setProcessTicks(MachineState state, int processTicks) {
        try {
            state.processTicksField.setInt(state.machine, processTicks);
        } catch (IllegalAccessException | IllegalArgumentException writeProblem) {
            // Machines whose field cannot be written are left unchanged.
        }
    }

    /**
     * Per-machine record holding the field handle, the unscaled value this mod treats as
     * configured, the manager base power it was scaled against, and the last value written.
     */
    private static final class MachineState {

        private final BlockEntity machine;
        private final Level machineLevel;
        private final Field processTicksField;
        /**
         * The value without the dimension multiplier, restored at the end of each tick and
         * rescaled on reload.
         */
        private int configuredProcessTicks;
        private int managerBasePower;
        /**
         * Compared with fresh reads to tell when something other than this code has changed the
         * field.
         */
        private int lastWrittenProcessTicks;

        private MachineState(BlockEntity machine, Level machineLevel,
                Field processTicksField, int configuredProcessTicks,
                int managerBasePower) {
            this.machine = machine;
            this.machineLevel = machineLevel;
            this.processTicksField = processTicksField;
            this.configuredProcessTicks = configuredProcessTicks;
            this.managerBasePower = managerBasePower;
            this.lastWrittenProcessTicks = configuredProcessTicks;
        }
    }

    /**
     * Registered once on MinecraftForge.EVENT_BUS by registerGameListener. Each handler is
     * synchronized on this single instance.
     */
    public static final class GameListener {

        @SubscribeEvent
        public synchronized void onLevelTick(TickEvent.LevelTickEvent event) {
            // Runs for both the START and END phase of each server level tick. Client-side ticks
            // are ignored.
            if (!thermalAvailable || event.side != LogicalSide.SERVER) {
                return;
            }
            // The dimension multiplier is applied for the tick and the configured value restored afterwards.
            if (event.phase == TickEvent.Phase.START) {
                // Only machines recorded with this level are touched, so each level's tick adjusts
                // only its own machines.
                for (Map.Entry<BlockEntity, MachineState> entry : TRACKED_MACHINES.entrySet()) {
                    MachineState state = entry.getValue();
                    if (state.machineLevel != event.level) {
                        continue;
                    }
                    Integer currentTicks = getProcessTicks(state);
                    // Same check for outside changes as in refreshTrackedMachineBaselines.
                    if (currentTicks != null && currentTicks != state.lastWrittenProcessTicks) {
                        state.configuredProcessTicks = currentTicks;
                    }
                    double dimensionMultiplier = getDimensionMultiplier(
                            machineName(entry.getKey()), event.level);
                    // The floor is 1: a configured value of 3 in a 0.05 dimension gives 0.15,
                    // which rounds to 0 and is raised to 1. A configured value of 200 in a 2.0
                    // dimension runs the tick at 400.
                    int adjustedTicks = (int) Math.max(1L, Math.round(
                            state.configuredProcessTicks * dimensionMultiplier));
                    setProcessTicks(state, adjustedTicks);
                    state.lastWrittenProcessTicks = adjustedTicks;
                }
            } else {
                for (Map.Entry<BlockEntity, MachineState> entry : TRACKED_MACHINES.entrySet()) {
                    MachineState state = entry.getValue();
                    if (state.machineLevel != event.level) {
                        continue;
                    }
                    Integer currentTicks = getProcessTicks(state);
                    if (currentTicks != null && currentTicks != state.lastWrittenProcessTicks) {
                        state.configuredProcessTicks = currentTicks;
                    }
                    // Between ticks the field holds the unscaled value. Recording it as last
                    // written lets the next START detect outside edits against it.
                    setProcessTicks(state, state.configuredProcessTicks);
                    state.lastWrittenProcessTicks = state.configuredProcessTicks;
                }
            }
        }

        @SubscribeEvent
        public synchronized void onChunkLoad(ChunkEvent.Load event) {
            // Handles only LevelChunk instances for which m_5776_ is false. Every block entity in
            // m_62954_ goes to registerMachine, which filters out non-machines and duplicates.
            if (event.getLevel().m_5776_()
                    || !(event.getChunk() instanceof LevelChunk levelChunk)) {
                return;
            }
            for (BlockEntity blockEntity : levelChunk.m_62954_().values()) {
                registerMachine(blockEntity);
            }
        }

        @SubscribeEvent
        public synchronized void onChunkUnload(ChunkEvent.Unload event) {
            // Uses the same filter as onChunkLoad.
            if (event.getLevel().m_5776_()
                    || !(event.getChunk() instanceof LevelChunk levelChunk)) {
                return;
            }
            unregisterChunkMachines(levelChunk);
        }

        @SubscribeEvent
        public synchronized void onMachinePlaced(BlockEvent.EntityPlaceEvent event) {
            // Handles only a Level for which m_5776_ is false. The block entity looked up at the
            // placed position may be null or not a machine, and registerMachine rejects both.
            if (!(event.getLevel() instanceof Level level)
                    || level.m_5776_()) {
                return;
            }
            registerMachine(level.m_7702_(event.getPos()));
        }
    }
}
