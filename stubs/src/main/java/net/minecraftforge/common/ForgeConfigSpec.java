// Stand-in for the game's ForgeConfigSpec.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String[]> groupComments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String[]> groupComments) {
        this.values = values;
        this.groupComments = groupComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public void bind(Path file) {
        this.file = file;
    }

    /** Starts from the defaults, then reads the bound toml file if it exists; unknown keys and bad values are ignored. */
    public void load() {
        for (ConfigValue<?> v : values) v.reset();
        if (file == null || !Files.isRegularFile(file)) return;
        Map<String, String> raw = new HashMap<>();
        try {
            String section = "";
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                // Only plain key = value lines and [section] headers are read. A trailing #
                // comment, a quoted key or a multi-line array stays part of the text, so that
                // value falls back to its default, while Forge's toml reader handles all of these.
                if (t.startsWith("[") && t.endsWith("]")) { section = t.substring(1, t.length() - 1).trim(); continue; }
                int eq = t.indexOf('=');
                if (eq < 0) continue;
                String key = t.substring(0, eq).trim();
                raw.put(section.isEmpty() ? key : section + "." + key, t.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            return;
        }
        for (ConfigValue<?> v : values) {
            String s = raw.get(v.path);
            if (s != null) v.parse(s);
        }
    }

    /** Writes every value to the bound toml file. */
    public void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values) {
            int dot = v.path.lastIndexOf('.');
            String sec = dot < 0 ? "" : v.path.substring(0, dot);
            if (!sec.equals(section)) {
                section = sec;
                if (!sec.isEmpty()) {
                    if (sb.length() > 0) sb.append('\n');
                    for (String c : groupComments.getOrDefault(sec, new String[0])) sb.append('#').append(c).append('\n');
                    sb.append('[').append(sec).append("]\n");
                }
            }
            String indent = sec.isEmpty() ? "" : "\t";
            for (String c : v.comment) sb.append(indent).append('#').append(c).append('\n');
            if (v instanceof IntValue iv) sb.append(indent).append("#Range: ").append(iv.min).append(" ~ ").append(iv.max).append('\n');
            sb.append(indent).append(v.path.substring(dot + 1)).append(" = ").append(v.format()).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not save config " + file, e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String[]> groupComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment.length > 0) groupComments.put(String.join(".", path), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, defaultValue, min, max));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(name, defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(groupComments));
        }

        private <V extends ConfigValue<?>> V add(V v) {
            List<String> full = new ArrayList<>(path);
            full.add(v.path);
            v.path = String.join(".", full);
            v.comment = comment;
            comment = new String[0];
            values.add(v);
            return v;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        String path;
        String[] comment = new String[0];
        private final T defaultValue;
        private T value;
        ForgeConfigSpec spec;

        ConfigValue(String name, T defaultValue) {
            this.path = name;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Returns the default before load; Forge throws when a value is read before its config
            // is loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        void reset() {
            value = defaultValue;
        }

        public void save() {
            if (spec != null) spec.save();
        }

        String format() {
            return value instanceof String s ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(value);
        }

        @SuppressWarnings("unchecked")
        void parse(String s) {
            Object parsed = null;
            if (defaultValue instanceof String) {
                if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
                    parsed = s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            } else if (defaultValue instanceof Boolean) {
                if (s.equals("true") || s.equals("false")) parsed = Boolean.valueOf(s);
            } else if (defaultValue instanceof Integer) {
                try { parsed = Integer.valueOf(s); } catch (NumberFormatException ignored) { }
            }
            // A rejected or out-of-range value falls back silently and the file is not rewritten;
            // Forge corrects it and saves the corrected file.
            value = parsed != null && accepts(parsed) ? (T) parsed : defaultValue;
        }

        boolean accepts(Object v) {
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, boolean defaultValue) {
            super(name, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String name, int defaultValue, int min, int max) {
            super(name, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object v) {
            int i = (Integer) v;
            return i >= min && i <= max;
        }
    }
}
