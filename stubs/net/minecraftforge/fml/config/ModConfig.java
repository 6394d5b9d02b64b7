// Stand-in for Forge's ModConfig: a registered config file and the spec it is bound to.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {

    public enum Type {
        SERVER
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads folder/fileName (none yet: an empty one), binds it to the spec and saves it, as the
     * server does on a load or a reload: the first load writes the whole commented file.
     */
    public void load(Path folder) throws IOException {
        Files.createDirectories(folder);
        // Sections keep the order in which the spec defines their values.
        Config.setInsertionOrderPreserved(true);
        CommentedFileConfig file = CommentedFileConfig
                .builder(folder.resolve(fileName), TomlFormat.instance()).sync().build();
        file.load();
        spec.correct(file);
        file.save();
    }
}
