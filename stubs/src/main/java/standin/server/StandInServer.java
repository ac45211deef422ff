// Stand-in for the Paper server, which no registry serves here. It loads plugins/*.jar, ticks 20 times
// a second and reads console lines: plug-in commands, and the few commands below that put players,
// items and mobs into its worlds.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager, ConsoleCommandSender {

    private static final Logger LOG = Logger.getLogger("");
    private static final long TICK_NANOS = 50_000_000L;

    private final Scheduler scheduler = new Scheduler();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Plugin, List<Listener>> listeners = new HashMap<>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private volatile double tps = 20.0;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().reset();
        LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                print("[" + record.getLevel() + "] " + name + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.run();
        System.exit(0);
    }

    /** Writes one line to standard output with the colour codes taken out. */
    static void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    private void run() throws InterruptedException {
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInWorld(name));
        }
        loadPlugins(new File("plugins"));
        plugins.forEach(this::enable);
        print("Done: the stand-in server is running");

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server as well.
            }
            console.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            String line = console.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                handle(line);
            } else {
                tick();
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - TICK_NANOS);
            }
        }
        print("Stopping the server");
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disable(plugins.get(i));
        }
    }

    private void loadPlugins(File folder) {
        File bStats = new File(folder, "bStats/config.yml");
        if (!bStats.exists()) {
            try {
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "# The stand-in server has no network, so bStats is off here.\nenabled: false\n");
            } catch (IOException ex) {
                LOG.warning("Could not write " + bStats);
            }
        }
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                PluginDescriptionFile description;
                try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                    description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(description, new File(folder, description.getName()), loader);
                description.getCommands().forEach((name, aliases) -> {
                    // A later plug-in that declares the same name or alias overwrites the earlier
                    // one here, and no prefixed plugin:name labels are made. In Paper, the first
                    // registration keeps the plain label and every command also answers to its
                    // plug-in-prefixed form.
                    commands.put(name.toLowerCase(Locale.ROOT), plugin.getCommand(name));
                    aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), plugin.getCommand(name)));
                });
                plugins.add(plugin);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not load " + jar.getName(), ex);
            }
        }
    }

    private void enable(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        LOG.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), ex);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        LOG.info("Disabling " + plugin.getDescription().getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), ex);
        }
        scheduler.cancelTasks(plugin);
        listeners.getOrDefault(plugin, List.of()).forEach(HandlerList::unregisterAll);
    }

    /** Ages the entities of loaded chunks by one tick, then runs the tasks that are due. */
    private void tick() {
        for (StandInWorld world : worlds.values()) {
            world.loadedChunks().forEach(chunk -> chunk.mobs.forEach(mob -> mob.ticksLived++));
        }
        scheduler.tick();
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        if (commands.containsKey(words[0].toLowerCase(Locale.ROOT))) {
            dispatch(this, line.trim());
            return;
        }
        try {
            switch (words[0]) {
                case "stop" -> running = false;
                case "tps" -> tps = Double.parseDouble(words[1]);
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        tick();
                    }
                }
                case "join" -> {
                    StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"), world("world"));
                    players.put(player.getName(), player);
                    print(player.getName() + " joined the game");
                    // Joining loads only chunk 0,0 of the overworld, where every player starts,
                    // not the chunks around the player as Paper does.
                    player.world.load(0, 0);
                    HandlerList.call(new PlayerJoinEvent(player));
                }
                case "tp" -> {
                    StandInPlayer player = player(words[1]);
                    player.world = world(words[2]);
                    player.x = Double.parseDouble(words[3]);
                    player.z = Double.parseDouble(words[4]);
                    // Teleporting loads the one chunk under the new position and leaves every
                    // earlier chunk loaded, whereas Paper unloads chunks that no player keeps
                    // loaded.
                    player.world.load((int) Math.floor(player.x) >> 4, (int) Math.floor(player.z) >> 4);
                }
                case "as" -> dispatch(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "complete" -> complete(words[1].equals("console") ? this : player(words[1]), line.stripLeading().split("\\s+", 3)[2]);
                case "load" -> world(words[1]).load(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                // Unloading fires no ChunkUnloadEvent, unlike Paper, and creates the chunk first
                // if nothing had touched it.
                case "unload" -> world(words[1]).getChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3])).loaded = false;
                case "drop", "summon" -> spawn(words);
                case "entities" -> entities(words);
                default -> print("Unknown command: " + words[0]);
            }
        } catch (RuntimeException ex) {
            print("Error in '" + line.trim() + "': " + ex);
        }
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // The executor is called directly, so the command's permission is not checked, and a
            // false return sends no usage message, both of which Paper's PluginCommand does.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", ex);
        }
    }

    /** Prints the completions for the last word of the line, which may be empty. */
    private void complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        // A command without a tab completer gets no completions here, whereas Paper then offers
        // the names of online players that start with the last word.
        List<String> result = completer == null ? List.of()
                : completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("Completions: " + result);
    }

    /**
     * drop WORLD X Z MATERIAL [COUNT] [named] [lore] [model] [pdc] [enchanted], and
     * summon WORLD X Z TYPE [COUNT] [named] [tamed] [leashed] [saddled] [profession].
     */
    private void spawn(String[] words) {
        StandInWorld world = world(words[1]);
        double x = Double.parseDouble(words[2]);
        double z = Double.parseDouble(words[3]);
        int count = words.length > 5 && words[5].matches("\\d+") ? Integer.parseInt(words[5]) : 1;
        List<String> flags = Arrays.asList(words).subList(Math.min(words.length, 5), words.length);
        StandInChunk chunk = world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        boolean drop = words[0].equals("drop");
        Material material = drop ? Material.valueOf(words[4].toUpperCase(Locale.ROOT)) : null;
        EntityType type = drop ? EntityType.ITEM : EntityType.valueOf(words[4].toUpperCase(Locale.ROOT));
        for (int i = 0; i < count; i++) {
            Mob mob = new Mob(type, chunk, x, z);
            if (drop) {
                mob.stack = new ItemStack(material);
                if (flags.stream().anyMatch(flag -> !flag.matches("\\d+"))) {
                    mob.stack.setItemMeta(new Mob.Meta(flags.contains("named"), flags.contains("lore"),
                            flags.contains("model"), flags.contains("pdc"), flags.contains("enchanted")));
                }
            } else {
                mob.name = flags.contains("named") ? "Named " + type : null;
                mob.tamed = flags.contains("tamed");
                mob.leashed = flags.contains("leashed");
                mob.saddled = flags.contains("saddled");
                mob.profession = flags.contains("profession") ? Villager.Profession.FARMER : Villager.Profession.NONE;
            }
            chunk.mobs.add(mob);
        }
    }

    /** entities WORLD [CX CZ]: items by material and mobs by type, in loaded chunks or in one chunk. */
    private void entities(String[] words) {
        StandInWorld world = world(words[1]);
        Collection<StandInChunk> chunks = words.length > 3
                ? List.of(world.getChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3])))
                : world.loadedChunks().toList();
        Map<String, Integer> items = new TreeMap<>();
        Map<String, Integer> mobs = new TreeMap<>();
        for (StandInChunk chunk : chunks) {
            for (Mob mob : chunk.mobs) {
                if (mob.stack != null) {
                    items.merge(mob.stack.getType().name(), 1, Integer::sum);
                } else {
                    mobs.merge(mob.type.name(), 1, Integer::sum);
                }
            }
        }
        print("Entities in " + world.getName() + ": items " + items + ", mobs " + mobs);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener);
        listeners.computeIfAbsent(plugin, key -> new ArrayList<>()).add(listener);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed to true, whereas Paper reads the online-mode setting from server.properties.
        return true;
    }

    @Override
    public double[] getTPS() {
        // All three averages are the last value set by the tps console command, not tick rates
        // measured over time as in Paper.
        return new double[] {tps, tps, tps};
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }
}
