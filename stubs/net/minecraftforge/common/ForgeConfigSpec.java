// Stand-in for Forge's ForgeConfigSpec: the values a config file holds, their defaults and checks.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import com.electronwill.nightconfig.core.CommentedConfig;

public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /**
     * Binds a loaded config to this spec: a missing or invalid value is set to its default, a
     * list element that fails its validator is dropped, and each value and section gets its
     * comment.
     */
    public void correct(CommentedConfig loaded) {
        for (ConfigValue<?> value : values) {
            loaded.set(value.path, value.corrector.apply(loaded.get(value.path)));
        }
        sectionComments.forEach(loaded::setComment);
        for (ConfigValue<?> value : values) {
            loaded.setComment(value.path, value.comment);
        }
        config = loaded;
    }

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            // Forge throws IllegalArgumentException when popping past the root; here the list
            // throws IndexOutOfBoundsException.
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            comment(comment, "Range: " + min + " ~ " + max);
            // Forge clamps an out-of-range number to min or max; this stub falls back to the
            // default.
            return add(new DoubleValue(), name, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max
                    ? raw : defaultValue);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name,
                List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), name, raw -> raw instanceof List<?> list
                    ? new ArrayList<>(list.stream().filter(elementValidator).toList())
                    : new ArrayList<>(defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value, String name,
                UnaryOperator<Object> corrector) {
            value.path = new ArrayList<>(currentPath);
            value.path.add(name);
            value.comment = comment;
            value.corrector = corrector;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, sectionComments);
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> {

        List<String> path;
        String comment;
        UnaryOperator<Object> corrector;
        ForgeConfigSpec spec;

        public T get() {
            // Reading before correct() fails here with a NullPointerException; Forge throws
            // IllegalStateException because the config is not loaded.
            return spec.config.get(path);
        }
    }

    /** A whole number in the file still reads as a double. */
    public static class DoubleValue extends ConfigValue<Double> {

        @Override
        public Double get() {
            return spec.config.<Number>get(path).doubleValue();
        }
    }
}
