// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nested maps addressed by dotted paths. Values missing here are looked up in the defaults.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map;
    protected MemorySection defaults;

    public MemorySection() {
        this(new LinkedHashMap<>());
    }

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    public void setDefaults(MemorySection defaults) {
        this.defaults = defaults;
    }

    /** Copies nested maps with their keys as strings, the form every section keeps. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> copy(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> child ? copy(child) : value instanceof List<?> list ? new ArrayList<>(list) : value));
        return result;
    }

    protected void addMissingDefaults() {
        if (defaults != null) {
            addMissing(defaults.map, map);
        }
    }

    /** Adds to target every key of source that target lacks, descending into sections both hold. */
    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> source, Map<String, Object> target) {
        source.forEach((key, value) -> {
            Object present = target.get(key);
            if (present == null) {
                target.put(key, value instanceof Map<?, ?> child ? copy(child) : value);
            } else if (present instanceof Map && value instanceof Map) {
                addMissing((Map<String, Object>) value, (Map<String, Object>) present);
            }
        });
    }

    private Object own(String path) {
        Object node = map;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(part);
        }
        return node;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        // An empty path looks up the key "" here, whereas Bukkit returns this section itself.
        Object value = own(path);
        if (value == null && defaults != null) {
            // A section found only in the defaults comes back wrapping the defaults' own map, so
            // writes to it change the defaults. Bukkit's getConfigurationSection instead creates
            // an empty section in this configuration.
            return defaults.get(path);
        }
        return value instanceof Map ? new MemorySection((Map<String, Object>) value) : value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value instanceof MemorySection section ? copy(section.map) : value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults are never included here. Bukkit adds them when the root has
        // copyDefaults on.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        section.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map) {
                collectKeys((Map<String, Object>) value, prefix + key + ".", true, keys);
            }
        });
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Defaults are ignored here even with copyDefaults on. Bukkit's isSet then answers as
        // contains does.
        return own(path) != null;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemorySection();
        }
        defaults.set(path, value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Number number) {
                result.add(number.intValue());
            } else if (value != null) {
                try {
                    result.add(Integer.parseInt(value.toString().trim()));
                } catch (NumberFormatException ignored) {
                    // Bukkit skips entries that are not numbers.
                }
            }
        }
        return result;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object value : list(path)) {
            // Nested lists and other objects are added by their toString here. Bukkit keeps only
            // strings and primitive wrappers.
            if (value != null && !(value instanceof Map)) {
                result.add(value.toString());
            }
        }
        return result;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
