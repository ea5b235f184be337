// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a config spec with defaults and ranges, bound to a TOML file through night-config; not the real class.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Takes the loaded file: each value it holds that is missing, of the wrong type or out of range
     * is put back to its default, and the corrected file is written.
     */
    public void acceptConfig(CommentedFileConfig config) {
        this.config = config;
        for (ConfigValue<?> value : values) {
            value.load(config.get(value.path));
            config.setComment(value.path, value.comment);
        }
        save();
    }

    /** Writes every current value to the file. */
    public void save() {
        if (config == null) {
            return;
        }
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.value);
        }
        config.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String section) {
            currentPath.add(section);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** The key a config GUI would label the value with; the mod's own screen names its keys itself. */
        public Builder translation(String translationKey) {
            // The key is dropped in this stub, unlike NeoForge, which keeps it on the value being
            // built.
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return String.join(".", path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> added = value;
            added.comment = comment != null ? " " + comment : null;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private String comment;
        private T value;

        protected ConfigValue(String path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        /**
         * Before any file is loaded this gives the default, where NeoForge throws an
         * IllegalStateException.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Changes the value in memory; the spec's save() writes it to the file. */
        public void set(T value) {
            this.value = value;
        }

        private void load(Object stored) {
            this.value = stored != null && valid.test(stored) ? convert(stored) : defaultValue;
        }

        protected abstract T convert(Object stored);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, stored -> stored instanceof Boolean);
        }

        @Override
        protected Boolean convert(Object stored) {
            return (Boolean) stored;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, stored -> stored instanceof Number number
                    && number.doubleValue() == Math.rint(number.doubleValue())
                    && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        protected Integer convert(Object stored) {
            return ((Number) stored).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, stored -> stored instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        protected Double convert(Object stored) {
            return ((Number) stored).doubleValue();
        }
    }
}
