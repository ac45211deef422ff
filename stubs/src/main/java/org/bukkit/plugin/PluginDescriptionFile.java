// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The plug-in's plugin.yml: name, version, main class and commands with their aliases. */
public final class PluginDescriptionFile {

    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    /** Each command's name with its aliases. */
    public Map<String, List<String>> getCommands() {
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                result.put(name, commands.getStringList(name + ".aliases"));
            }
        }
        return result;
    }
}
