/*
 * Keeps the number of living entities per chunk under configured per-group limits, removing only
 * entities that no protection rule covers. Work enters by two paths. Chunk-load events queue chunk
 * references that a repeating worker drains a few at a time. A once-per-second countdown starts a
 * global sweep that snapshots every loaded chunk and scans it across later ticks. Both paths end
 * in scanAndCleanChunk, which applies each group in config order and stamps the per-chunk
 * cooldown. reload rebuilds all settings, groups and tasks from config.yml and messages.yml; start
 * calls it and then registers the chunk-load listener, and every stage is throttled by TPS checks
 * and the dynamic scaling in scaled.
 */
package de.Zaldemex.cleardropsplus.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs on the server main thread through the Bukkit scheduler and events; the concurrent
 * collections only hold the chunk queue and the cooldown timestamps.
 */
public final class EntityCleanupService implements Listener {

    private final JavaPlugin plugin;

    private boolean enabled;
    private boolean chunkLoadEnabled;
    private int maxChunksPerTick;
    private int chunkCooldownSeconds;
    private boolean notifyAdmins;

    private boolean globalEnabled;
    private int globalIntervalSeconds;
    /**
     * Seconds left until the next global sweep; the global timer lowers it by one per run and
     * resets it to globalIntervalSeconds after each sweep attempt.
     */
    private int globalTimeLeft;
    private double globalMinTps;
    private int globalChunksPerTick;
    private boolean globalWarningsEnabled;
    private Set<Integer> globalWarningTimes = new HashSet<>();
    private boolean globalNotifyStartPlayers;
    private boolean globalNotifyStartConsole;
    private boolean globalNotifyFinishPlayers;
    private boolean globalNotifyFinishConsole;
    private boolean globalNotifyWarningsPlayers;
    private boolean globalNotifyWarningsConsole;
    /**
     * Set while a global sweep is in progress; it blocks a second sweep and pauses the countdown,
     * and every path that ends or skips a sweep clears it.
     */
    private final AtomicBoolean globalCleanupRunning = new AtomicBoolean(false);

    private FileConfiguration messages;
    private String messagePrefix = "&8[&aClearDrops+&8] &7";

    private boolean protectNamedEntities;
    private boolean protectTamedAnimals;
    private boolean protectLeashedEntities;
    private boolean protectSaddledEntities;
    private boolean protectVillagersWithProfession;
    private boolean protectVillagersWithCustomName;
    private boolean protectIronGolemsWithCustomName;

    private String worldMode;
    /**
     * Lower-cased world names, compared against lower-cased world names in isWorldAllowed.
     */
    private Set<String> worldList = new HashSet<>();

    private double minTps;

    private boolean dynamicLimitsEnabled;
    private double dynamicFullTps;
    private double dynamicMinTps;
    private double dynamicMinScale;

    /**
     * Keyed by lower-cased group name; insertion order is config order, which is the order groups
     * are applied in each scan.
     */
    private final Map<String, GroupRule> groups = new LinkedHashMap<>();

    /**
     * The queue and queuedKeys work as a pair: a chunk key sits in queuedKeys while its reference
     * is queued, so one chunk is never queued twice.
     */
    private final ConcurrentLinkedQueue<ChunkRef> queue = new ConcurrentLinkedQueue<>();
    private final Set<String> queuedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Chunk key to the time in milliseconds when a scan last removed something there; queueChunk
     * uses it to hold back chunks that are still in their cooldown.
     */
    private final Map<String, Long> lastCleanedAtMillis = new ConcurrentHashMap<>();

    private BukkitTask workerTask;
    private BukkitTask globalTimerTask;
    private BukkitTask globalRunTask;

    public EntityCleanupService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * reload runs first so that enabled reflects the config; when cleanup is disabled the listener
     * is never registered and reload has scheduled nothing.
     */
    public void start() {
        reload();
        if (!enabled) {
            return;
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("Smart Entity Cleanup enabled with " + groups.size() + " group(s).");
        if (globalEnabled) {
            plugin.getLogger().info("Global Entity Cleanup enabled. Interval: " + globalIntervalSeconds + "s.");
        }
    }

    /**
     * Cancels all three tasks and unregisters the listener before clearing state, so no scheduled
     * callback can run against the emptied collections.
     */
    public void shutdown() {
        if (workerTask != null) {
            workerTask.cancel();
            workerTask = null;
        }
        if (globalTimerTask != null) {
            globalTimerTask.cancel();
            globalTimerTask = null;
        }
        if (globalRunTask != null) {
            globalRunTask.cancel();
            globalRunTask = null;
        }

        HandlerList.unregisterAll(this);
        queue.clear();
        queuedKeys.clear();
        lastCleanedAtMillis.clear();
        groups.clear();
        globalCleanupRunning.set(false);
    }

    /**
     * Cancels running tasks before resetting state, so a sweep or queue drain stops before its
     * groups and queue are replaced; the listener registered by start stays in place.
     */
    public void reload() {
        if (workerTask != null) {
            workerTask.cancel();
            workerTask = null;
        }
        if (globalTimerTask != null) {
            globalTimerTask.cancel();
            globalTimerTask = null;
        }
        if (globalRunTask != null) {
            globalRunTask.cancel();
            globalRunTask = null;
        }
        globalCleanupRunning.set(false);

        // messages.yml is read from the plugin data folder on each reload; msg falls back to the
        // raw key for any entry that is not there.
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        messagePrefix = messages.getString("prefix", "&8[&aClearDrops+&8] &7");
        queue.clear();
        queuedKeys.clear();
        lastCleanedAtMillis.clear();
        groups.clear();
        globalCleanupRunning.set(false);

        enabled = plugin.getConfig().getBoolean("entity-cleanup.enabled", false);
        chunkLoadEnabled = plugin.getConfig().getBoolean("entity-cleanup.chunk-load.enabled", true);
        // The clamps keep the settings usable: at least one chunk per worker run, no negative
        // cooldown, and a global interval of at least ten seconds.
        maxChunksPerTick = Math.max(1, plugin.getConfig().getInt("entity-cleanup.chunk-load.max-chunks-per-tick", 1));
        chunkCooldownSeconds = Math.max(0, plugin.getConfig().getInt("entity-cleanup.chunk-load.chunk-cooldown-seconds", 120));
        notifyAdmins = plugin.getConfig().getBoolean("entity-cleanup.notify-admins", true);

        globalEnabled = plugin.getConfig().getBoolean("entity-cleanup.global.enabled", false);
        globalIntervalSeconds = Math.max(10, plugin.getConfig().getInt("entity-cleanup.global.interval-seconds", 3600));
        globalTimeLeft = globalIntervalSeconds;
        // Without its own min-tps, the global sweep uses the general safety.min-tps value, and
        // 14.0 when that is also absent.
        globalMinTps = plugin.getConfig().getDouble("entity-cleanup.global.min-tps", plugin.getConfig().getDouble("safety.min-tps", 14.0));
        globalChunksPerTick = Math.max(1, plugin.getConfig().getInt("entity-cleanup.global.chunks-per-tick", 1));
        globalWarningsEnabled = plugin.getConfig().getBoolean("entity-cleanup.global.warnings.enabled", true);
        globalWarningTimes = new HashSet<>(plugin.getConfig().getIntegerList("entity-cleanup.global.warnings.times-seconds"));
        globalNotifyStartPlayers = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.start.broadcast-players", false);
        globalNotifyStartConsole = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.start.console", true);
        globalNotifyFinishPlayers = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.finish.broadcast-players", false);
        globalNotifyFinishConsole = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.finish.console", true);
        globalNotifyWarningsPlayers = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.warnings.broadcast-players", false);
        globalNotifyWarningsConsole = plugin.getConfig().getBoolean("entity-cleanup.global.notifications.warnings.console", true);

        protectNamedEntities = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-named-entities", true);
        protectTamedAnimals = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-tamed-animals", true);
        protectLeashedEntities = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-leashed-entities", true);
        protectSaddledEntities = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-saddled-entities", true);
        protectVillagersWithProfession = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-villagers-with-profession", true);
        protectVillagersWithCustomName = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-villagers-with-custom-name", true);
        protectIronGolemsWithCustomName = plugin.getConfig().getBoolean("entity-cleanup.protection.protect-iron-golems-with-custom-name", true);

        // Any mode other than ALL makes worldList an allow-list in isWorldAllowed; blank entries
        // are dropped and names are trimmed and lower-cased.
        worldMode = plugin.getConfig().getString("worlds.mode", "ALL").toUpperCase(Locale.ROOT);
        worldList = new HashSet<>();
        for (String world : plugin.getConfig().getStringList("worlds.list")) {
            if (world != null && !world.trim().isEmpty()) {
                worldList.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }

        minTps = plugin.getConfig().getDouble("safety.min-tps", 14.0);
        dynamicLimitsEnabled = plugin.getConfig().getBoolean("dynamic-limits.enabled", false);
        dynamicFullTps = plugin.getConfig().getDouble("dynamic-limits.full-tps", 20.0);
        // The lower bound for dynamic scaling defaults to the general minimum TPS, so scaling
        // begins where the safety cutoff ends.
        dynamicMinTps = plugin.getConfig().getDouble("dynamic-limits.min-tps", minTps);
        dynamicMinScale = plugin.getConfig().getDouble("dynamic-limits.min-scale", 0.25);

        loadGroups();

        if (enabled && chunkLoadEnabled) {
            // The worker starts after one tick and then runs every two ticks, handling up to
            // maxChunksPerTick queued chunks per run, scaled by TPS.
            workerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processQueueSafely, 1L, 2L);
        }

        if (enabled && globalEnabled) {
            startGlobalTimer();
            plugin.getLogger().info("Global Entity Cleanup reloaded. Interval: " + globalIntervalSeconds + "s.");
        }
    }

    /**
     * Reads each child of entity-cleanup.groups. An unknown type name is logged and skipped. A
     * group that is disabled or has no valid types is left out. With a max-per-chunk of 50 and a
     * remove-per-run of 10, a chunk holding 62 matching mobs loses up to 10 of them per scan.
     */
    private void loadGroups() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("entity-cleanup.groups");
        if (section == null) {
            return;
        }

        for (String groupName : section.getKeys(false)) {
            String path = "entity-cleanup.groups." + groupName;
            boolean groupEnabled = plugin.getConfig().getBoolean(path + ".enabled", false);
            int maxPerChunk = Math.max(1, plugin.getConfig().getInt(path + ".max-per-chunk", 50));
            int removePerRun = Math.max(1, plugin.getConfig().getInt(path + ".remove-per-run", 10));

            EnumSet<EntityType> types = EnumSet.noneOf(EntityType.class);
            for (String rawType : plugin.getConfig().getStringList(path + ".types")) {
                if (rawType == null || rawType.trim().isEmpty()) {
                    continue;
                }

                try {
                    types.add(EntityType.valueOf(rawType.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Invalid entity type in config.yml at " + path + ".types: " + rawType);
                }
            }

            if (!groupEnabled || types.isEmpty()) {
                continue;
            }

            // Two config names that differ only in case share one lower-cased key; the later entry
            // replaces the earlier one's rule and keeps its place in the order.
            groups.put(groupName.toLowerCase(Locale.ROOT), new GroupRule(groupName, maxPerChunk, removePerRun, types));
        }
    }

    /**
     * Only queues the chunk; the scan happens later in processQueueSafely, so loading a chunk
     * never scans its entities at once.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!enabled || !chunkLoadEnabled) {
            return;
        }

        Chunk chunk = event.getChunk();
        World world = chunk.getWorld();

        if (!isWorldAllowed(world.getName())) {
            return;
        }

        // Bukkit.getTPS()[0] is the one-minute average; while it is below minTps, newly loaded
        // chunks are not queued at all and are not scanned later.
        if (Bukkit.getTPS()[0] < minTps) {
            return;
        }

        queueChunk(chunk);
    }

    /**
     * Builds a ChunkRef holding the world UUID and chunk coordinates rather than the Chunk, so the
     * worker later looks the chunk up again and can see whether it has unloaded.
     */
    private void queueChunk(Chunk chunk) {
        ChunkRef ref = new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        String key = ref.key();

        long now = System.currentTimeMillis();
        long last = lastCleanedAtMillis.getOrDefault(key, 0L);
        // A chunk never cleaned has a last time of 0 and always passes. With a 120-second
        // cooldown, a chunk cleaned 30 seconds ago is dropped without being queued, since 30000 is
        // less than 120000.
        if (chunkCooldownSeconds > 0 && now - last < chunkCooldownSeconds * 1000L) {
            return;
        }

        // Set.add returns false when the key is already present, which keeps the queue free of
        // duplicates.
        if (queuedKeys.add(key)) {
            queue.add(ref);
        }
    }

    /**
     * Drains up to the TPS-scaled budget of chunks per run. Entries whose world is gone, whose
     * world is no longer allowed or whose chunk has unloaded are discarded without using up the
     * budget.
     */
    private void processQueueSafely() {
        if (!enabled) {
            return;
        }

        double tps = Bukkit.getTPS()[0];
        if (tps < minTps) {
            return;
        }

        int maxChunksThisRun = scaled(maxChunksPerTick, tps);
        if (maxChunksThisRun <= 0) {
            return;
        }

        int processed = 0;
        while (processed < maxChunksThisRun) {
            ChunkRef ref = queue.poll();
            if (ref == null) {
                break;
            }

            String key = ref.key();
            try {
                World world = Bukkit.getWorld(ref.worldId);
                if (world == null) {
                    continue;
                }

                if (!isWorldAllowed(world.getName())) {
                    continue;
                }

                if (!world.isChunkLoaded(ref.x, ref.z)) {
                    continue;
                }

                Chunk chunk = world.getChunkAt(ref.x, ref.z);
                scanAndCleanChunk(chunk, true);
                processed++;
            } finally {
                queuedKeys.remove(key);
            }
        }
    }

    /**
     * The timer fires every 20 ticks, so globalTimeLeft counts roughly in seconds, and it stands
     * still while a sweep is running.
     */
    private void startGlobalTimer() {
        if (!globalEnabled) {
            return;
        }

        globalTimerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!enabled || !globalEnabled) {
                return;
            }

            if (globalCleanupRunning.get()) {
                return;
            }

            globalTimeLeft--;

            // Warning times must equal the remaining seconds exactly; with 60 in the list, a
            // warning showing "1m 0s" goes out when the countdown reaches 60.
            if (globalWarningsEnabled && globalWarningTimes.contains(globalTimeLeft)) {
                broadcastConfigured(
                    msg("entity-cleanup.global-warning", Map.of("time", formatTime(globalTimeLeft))),
                    globalNotifyWarningsPlayers,
                    globalNotifyWarningsConsole
                );
            }

            if (globalTimeLeft <= 0) {
                // The countdown is reset even when the sweep is skipped for low TPS or finds no
                // chunks, so the next attempt waits a full interval.
                runGlobalEntityCleanup();
                globalTimeLeft = globalIntervalSeconds;
            }
        }, 20L, 20L);
    }

    /**
     * compareAndSet makes the running flag the entry guard. Every early return clears it again,
     * and only the scheduled run task clears it once a sweep has started.
     */
    private void runGlobalEntityCleanup() {
        if (!globalCleanupRunning.compareAndSet(false, true)) {
            return;
        }

        double tps = Bukkit.getTPS()[0];
        if (tps < globalMinTps) {
            globalCleanupRunning.set(false);
            // The low-TPS skip notice goes only to the console, whatever the player broadcast
            // settings are.
            broadcastConfigured(
                msg("entity-cleanup.global-skipped-low-tps", Map.of(
                    "tps", String.format(Locale.US, "%.1f", tps),
                    "min_tps", String.valueOf(globalMinTps)
                )),
                false,
                true
            );
            return;
        }

        // Takes a snapshot of the coordinates of loaded chunks in allowed worlds; chunks that
        // unload before their turn are skipped, not loaded again.
        List<ChunkRef> chunksToScan = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldAllowed(world.getName())) {
                continue;
            }

            for (Chunk chunk : world.getLoadedChunks()) {
                chunksToScan.add(new ChunkRef(world.getUID(), chunk.getX(), chunk.getZ()));
            }
        }

        if (chunksToScan.isEmpty()) {
            globalCleanupRunning.set(false);
            return;
        }

        broadcastConfigured(
            msg("entity-cleanup.global-started", Map.of("chunks", String.valueOf(chunksToScan.size()))),
            globalNotifyStartPlayers,
            globalNotifyStartConsole
        );

        // Runs every tick and keeps its cursor and totals in its own fields, scanning up to the
        // TPS-scaled globalChunksPerTick snapshot entries per run until all have been visited.
        globalRunTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private int index = 0;
            private int totalRemoved = 0;
            private int scannedChunks = 0;

            @Override
            public void run() {
                double currentTps = Bukkit.getTPS()[0];
                // A drop below globalMinTps partway through cancels the rest of the sweep; chunks
                // already cleaned stay cleaned, and the countdown goes on from the reset value.
                if (currentTps < globalMinTps) {
                    if (globalRunTask != null) {
                        globalRunTask.cancel();
                        globalRunTask = null;
                    }
                    globalCleanupRunning.set(false);
                    broadcastConfigured(
                        msg("entity-cleanup.global-skipped-low-tps", Map.of(
                            "tps", String.format(Locale.US, "%.1f", currentTps),
                            "min_tps", String.valueOf(globalMinTps)
                        )),
                        false,
                        true
                    );
                    return;
                }

                int chunksThisTick = scaled(globalChunksPerTick, currentTps);
                // When dynamic scaling yields zero, this run does nothing and the sweep stays
                // open, waiting for a later tick with higher TPS.
                if (chunksThisTick <= 0) {
                    return;
                }

                int processed = 0;
                // index moves past skipped entries too, so unloaded chunks count toward finishing
                // but not toward processed or scannedChunks.
                while (index < chunksToScan.size() && processed < chunksThisTick) {
                    ChunkRef ref = chunksToScan.get(index++);
                    World world = Bukkit.getWorld(ref.worldId);
                    if (world == null || !world.isChunkLoaded(ref.x, ref.z)) {
                        continue;
                    }

                    Chunk chunk = world.getChunkAt(ref.x, ref.z);
                    totalRemoved += scanAndCleanChunk(chunk, true);
                    scannedChunks++;
                    processed++;
                }

                // The finish message reports only the chunks actually scanned, so with 500
                // snapshot entries of which 20 unloaded it shows 480.
                if (index >= chunksToScan.size()) {
                    if (globalRunTask != null) {
                        globalRunTask.cancel();
                        globalRunTask = null;
                    }
                    globalCleanupRunning.set(false);
                    broadcastConfigured(
                        msg("entity-cleanup.global-finished", Map.of(
                            "chunks", String.valueOf(scannedChunks),
                            "amount", String.valueOf(totalRemoved)
                        )),
                        globalNotifyFinishPlayers,
                        globalNotifyFinishConsole
                    );
                }
            }
        }, 1L, 1L);
    }

    /**
     * Applies each group in turn to one chunk and returns the total removed. Protected entities
     * count toward the limit, but only unprotected ones are removed. The removal count is
     * min(removePerRun, overflow), then scaled by current TPS.
     */
    private int scanAndCleanChunk(Chunk chunk, boolean notifyGroups) {
        Entity[] entities = chunk.getEntities();
        int totalRemoved = 0;

        for (GroupRule group : groups.values()) {
            List<LivingEntity> matching = new ArrayList<>();
            List<LivingEntity> removable = new ArrayList<>();

            for (Entity entity : entities) {
                // Entities removed by an earlier group in this pass no longer count.
                if (!(entity instanceof LivingEntity living) || living.isDead()) {
                    continue;
                }

                if (!group.types().contains(living.getType())) {
                    continue;
                }

                matching.add(living);
                if (!isProtected(living)) {
                    removable.add(living);
                }
            }

            if (matching.size() <= group.maxPerChunk()) {
                continue;
            }

            // For example, with a limit of 50, 62 matching mobs and a removePerRun of 10, the
            // overflow is 12 and up to 10 are removed; with only 53 mobs, at most 3 go.
            int overflow = matching.size() - group.maxPerChunk();
            int maxRemove = Math.min(group.removePerRun(), overflow);
            // The TPS is read afresh here, so a queued or swept chunk can remove fewer than its
            // group's removePerRun when the server slows down.
            maxRemove = scaled(maxRemove, Bukkit.getTPS()[0]);
            if (maxRemove <= 0) {
                continue;
            }

            // Over the limit with every match protected: admins are told that nothing could be
            // removed, and no cooldown is recorded, so the chunk can be queued again on its next
            // load.
            if (removable.isEmpty()) {
                if (notifyGroups) {
                    notifyAdmins(msg("entity-cleanup.all-protected", Map.of(
                        "group", group.name(),
                        "world", chunk.getWorld().getName(),
                        "chunk_x", String.valueOf(chunk.getX()),
                        "chunk_z", String.valueOf(chunk.getZ())
                    )));
                }
                continue;
            }

            int removed = 0;
            for (LivingEntity entity : removable) {
                // The entity array is shared by all groups; an entity that died since it was
                // counted is skipped here.
                if (entity == null || entity.isDead()) {
                    continue;
                }

                entity.remove();
                removed++;

                if (removed >= maxRemove) {
                    break;
                }
            }

            if (removed > 0) {
                totalRemoved += removed;
                String key = new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()).key();
                // The cooldown stamp is set only when this group removed something, which stops
                // the chunk from being queued again within chunkCooldownSeconds.
                lastCleanedAtMillis.put(key, System.currentTimeMillis());

                if (notifyGroups) {
                    // Uses the block at the chunk's centre: chunk x = -3 gives -48 + 8 = -40.
                    int blockX = chunk.getX() * 16 + 8;
                    int blockZ = chunk.getZ() * 16 + 8;
                    notifyAdmins(msg("entity-cleanup.removed", Map.of(
                        "amount", String.valueOf(removed),
                        "group", group.name(),
                        "world", chunk.getWorld().getName(),
                        "chunk_x", String.valueOf(chunk.getX()),
                        "chunk_z", String.valueOf(chunk.getZ()),
                        "block_x", String.valueOf(blockX),
                        "block_z", String.valueOf(blockZ)
                    )));
                }
            }
        }

        return totalRemoved;
    }

    /**
     * Read-only diagnostic that counts by the same group and protection rules as the cleanup but
     * removes nothing; the per-type order follows HashMap iteration and is not fixed.
     */
    public List<String> buildChunkScanReport(Chunk chunk) {
        List<String> lines = new ArrayList<>();
        if (chunk == null) {
            lines.add("§cNo chunk found.");
            return lines;
        }

        lines.add("§8§m----------------------------");
        lines.add("§aClearDropsPlus §7Entity Scan");
        lines.add("§7World: §f" + chunk.getWorld().getName());
        lines.add("§7Chunk: §f" + chunk.getX() + "§7, §f" + chunk.getZ());
        lines.add("§8");

        if (groups.isEmpty()) {
            lines.add("§cNo entity cleanup groups are loaded.");
            lines.add("§8§m----------------------------");
            return lines;
        }

        Entity[] entities = chunk.getEntities();
        for (GroupRule group : groups.values()) {
            int total = 0;
            int protectedCount = 0;
            int removable = 0;
            Map<EntityType, Integer> byType = new HashMap<>();

            for (Entity entity : entities) {
                if (!(entity instanceof LivingEntity living) || !group.types().contains(living.getType())) {
                    continue;
                }

                total++;
                byType.merge(living.getType(), 1, Integer::sum);
                if (isProtected(living)) {
                    protectedCount++;
                } else {
                    removable++;
                }
            }

            // Overflow is clamped to zero here so the report shows a green 0 rather than a
            // negative number for chunks under the limit.
            int overflow = Math.max(0, total - group.maxPerChunk());
            lines.add("§7Group: §f" + group.name());
            lines.add("§8- §7Total: §f" + total + " §8/ §7Limit: §f" + group.maxPerChunk() + " §8/ §7Overflow: " + (overflow > 0 ? "§c" + overflow : "§a0"));
            lines.add("§8- §7Protected: §e" + protectedCount + " §8/ §7Removable: §a" + removable);

            if (!byType.isEmpty()) {
                StringBuilder typeLine = new StringBuilder("§8- §7Types: §f");
                boolean first = true;
                for (Map.Entry<EntityType, Integer> entry : byType.entrySet()) {
                    if (!first) {
                        typeLine.append("§8, §f");
                    }
                    typeLine.append(entry.getKey().name()).append("§7=").append(entry.getValue());
                    first = false;
                }
                lines.add(typeLine.toString());
            }

            lines.add("§8");
        }

        lines.add("§8§m----------------------------");
        return lines;
    }

    /**
     * Manual cleanup of one chunk that honours the world filter but skips the queue, the cooldown
     * and the minimum-TPS cutoff; dynamic scaling still applies inside the scan.
     */
    public int cleanEntityChunkNow(Chunk chunk) {
        if (chunk == null) {
            return 0;
        }

        if (!isWorldAllowed(chunk.getWorld().getName())) {
            return 0;
        }

        return scanAndCleanChunk(chunk, true);
    }

    /**
     * The checks run in order and the first match protects the entity. A null entity counts as
     * protected, so it is never chosen for removal.
     */
    private boolean isProtected(LivingEntity entity) {
        if (entity == null) {
            return true;
        }

        if (protectNamedEntities && hasCustomName(entity)) {
            return true;
        }

        if (entity instanceof Villager villager) {
            // This check is separate from protectNamedEntities, so a named villager is kept when
            // either setting is on.
            if (protectVillagersWithCustomName && hasCustomName(villager)) {
                return true;
            }
            // Any villager profession other than NONE protects the villager, for example a
            // librarian.
            if (protectVillagersWithProfession && villager.getProfession() != Villager.Profession.NONE) {
                return true;
            }
        }

        if (entity instanceof IronGolem ironGolem && protectIronGolemsWithCustomName && hasCustomName(ironGolem)) {
            return true;
        }

        if (protectTamedAnimals && entity instanceof Tameable tameable && tameable.isTamed()) {
            return true;
        }

        if (protectLeashedEntities && isLeashed(entity)) {
            return true;
        }

        if (protectSaddledEntities && hasSaddle(entity)) {
            return true;
        }

        return false;
    }

    private boolean hasCustomName(Entity entity) {
        // Checks the Adventure component name and the legacy string name, and treats either one as
        // a custom name.
        return entity.customName() != null || entity.getCustomName() != null;
    }

    @SuppressWarnings("deprecation")
    private boolean isLeashed(LivingEntity entity) {
        // Any error thrown here is swallowed and treated as not leashed, so the entity is not
        // protected on this ground.
        try {
            return entity.isLeashed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Horses and their relatives are checked through the saddle slot of their inventory; Steerable
     * mobs and pigs report a saddle directly, and every other type counts as unsaddled.
     */
    private boolean hasSaddle(LivingEntity entity) {
        if (entity instanceof AbstractHorse horse) {
            return horse.getInventory().getSaddle() != null;
        }
        if (entity instanceof Steerable steerable) {
            return steerable.hasSaddle();
        }
        if (entity instanceof Pig pig) {
            return pig.hasSaddle();
        }
        return false;
    }

    /**
     * Expects a non-null name, since it is lower-cased before the lookup in the lower-cased
     * worldList.
     */
    private boolean isWorldAllowed(String worldName) {
        return "ALL".equalsIgnoreCase(worldMode) || worldList.contains(worldName.toLowerCase(Locale.ROOT));
    }

    // Scales a limit linearly between dynamicMinScale and full size depending on the current TPS.
    private int scaled(int base, double tps) {
        // Between dynamicMinTps and dynamicFullTps the limit grows linearly from dynamicMinScale
        // up to full size. With full 20, min 14 and scale 0.25, TPS 17 gives ratio 0.5 and scale
        // 0.625, so a base of 10 becomes 6. Below the minimum the result is 0, which callers treat
        // as no work this run.
        if (!dynamicLimitsEnabled) {
            return base;
        }

        if (tps < dynamicMinTps) {
            return 0;
        }

        if (tps >= dynamicFullTps) {
            return base;
        }

        double denominator = dynamicFullTps - dynamicMinTps;
        if (denominator <= 0.0) {
            return base;
        }

        double ratio = (tps - dynamicMinTps) / denominator;
        double scale = dynamicMinScale + ratio * (1.0 - dynamicMinScale);
        // The floor of at least one means that a base of 1 at scale 0.25 still allows one action
        // instead of being rounded down to zero.
        return Math.max(1, (int) Math.floor(base * scale));
    }

    /**
     * Looks up the key in messages.yml, falling back to the key itself, and fills in {name}
     * placeholders. It then adds the prefix and turns every & into a section sign, including any &
     * inside placeholder values.
     */
    private String msg(String key, Map<String, String> placeholders) {
        String text = messages != null ? messages.getString(key, key) : key;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return (messagePrefix + text).replace("&", "§");
    }

    /**
     * Reaches only online players with the cleardrops.admin permission, and sends nothing when
     * notify-admins is off.
     */
    private void notifyAdmins(String message) {
        if (!notifyAdmins || message == null || message.isEmpty()) {
            return;
        }

        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.hasPermission("cleardrops.admin")) {
                player.sendMessage(message);
            }
        });
    }

    private void broadcastConfigured(String message, boolean toPlayers, boolean toConsole) {
        if (message == null || message.isEmpty()) {
            return;
        }

        if (toPlayers) {
            Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(message));
        }

        if (toConsole) {
            Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    /**
     * Values below a minute print as seconds only; 125 prints as "2m 5s", and negative input
     * prints as "0s".
     */
    private String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }

        if (seconds < 60) {
            return seconds + "s";
        }

        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    /**
     * Immutable per-group rule built in loadGroups; name keeps the original config spelling and is
     * used in messages.
     */
    private record GroupRule(String name, int maxPerChunk, int removePerRun, EnumSet<EntityType> types) {
    }

    private record ChunkRef(UUID worldId, int x, int z) {
        /**
         * String form of the chunk identity, used as the key in queuedKeys and
         * lastCleanedAtMillis; it holds the world UUID, so chunks with the same coordinates in
         * different worlds stay distinct.
         */
        String key() {
            return worldId + ":" + x + ":" + z;
        }
    }
}
