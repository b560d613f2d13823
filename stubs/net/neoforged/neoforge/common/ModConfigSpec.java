// Stand-in for NeoForge's ModConfigSpec: keeps the sections, keys, comments, defaults and ranges a mod
// defines, and loads them from a TOML file through night-config, correcting values out of range.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ModConfigSpec {

    private final Map<List<String>, String> sectionComments;
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(Map<List<String>, String> sectionComments, List<ConfigValue<?>> values) {
        this.sectionComments = sectionComments;
        this.values = values;
    }

    /**
     * Host side: reads the file when it is there, corrects each value into its range (a missing
     * or wrongly typed one takes its default), then writes the file back with the comments.
     */
    public void load(Path file) {
        // NeoForge's own ModConfigSpec has no method like this one; there the loader reads,
        // corrects and saves the file.
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            if (Files.exists(file)) config.load();
            values.forEach(value -> value.load(config));
            sectionComments.forEach(config::setComment);
            config.save();
        }
    }

    public static class Builder {

        private final List<String> path = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), comment, raw ->
                    raw instanceof Number n ? Math.clamp(n.longValue(), min, max) : defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, raw ->
                    raw instanceof Number n ? Math.clamp(n.longValue(), min, max) : defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, raw -> raw instanceof Boolean b ? b : defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(sectionComments, values);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return List.copyOf(key);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {

        private final List<String> path;
        private final String comment;
        private final Function<Object, T> correct;
        private volatile T value;

        ConfigValue(List<String> path, String comment, Function<Object, T> correct) {
            this.path = path;
            this.comment = comment;
            this.correct = correct;
        }

        /** Throws until the config file is loaded, as NeoForge does. */
        public T get() {
            T loaded = value;
            if (loaded == null) {
                throw new IllegalStateException("Cannot get config value " + String.join(".", path) + " before the config is loaded");
            }
            return loaded;
        }

        void load(CommentedConfig config) {
            value = correct.apply(config.get(path));
            config.set(path, value);
            if (comment != null) config.setComment(path, comment);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String comment, Function<Object, Long> correct) {
            super(path, comment, correct);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, Function<Object, Integer> correct) {
            super(path, comment, correct);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, Function<Object, Boolean> correct) {
            super(path, comment, correct);
        }
    }
}
