// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    boolean contains(String path);

    boolean isSet(String path);

    void addDefault(String path, Object value);

    int getInt(String path);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<Integer> getIntegerList(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
