/*
 * Removes dropped item entities from the server's worlds in two ways. A countdown ticking about
 * once per second starts a global sweep that is spread across ticks, and a chunk-load listener
 * queues chunks for a throttled worker that thins out crowded ones. Both paths share the same item
 * filter (blacklist, item protection, minimum age), the world filter, a TPS floor and the counters
 * shown by /cd stats. reloadAll loads config.yml, messages.yml and blacklist.yml into the fields
 * every other method reads, so it runs before the tasks start and again on /cd reload. An optional
 * asynchronous update check and an EntityCleanupService run alongside, and player-facing text goes
 * through msg for prefix, placeholders and colour codes.
 */
package de.Zaldemex.cleardropsplus;

import de.Zaldemex.cleardropsplus.entity.EntityCleanupService;
import org.bstats.bukkit.Metrics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as plugin entry point, as listener for player joins and chunk loads, and as tab completer
 * for the cleardrops command. Its state lives in instance fields used on the main server thread,
 * except the volatile update fields, which the async update task writes.
 */
public class ClearDropsPlus extends JavaPlugin implements Listener, TabCompleter {

    // ================= CONFIG =================
    private int intervalSeconds;
    /**
     * A global sweep that finds fewer eligible items than this is abandoned without removing
     * anything and without counting as started.
     */
    private int minItemsToClear;
    /**
     * Zero disables the age filter; otherwise isItemEligible converts it to ticks at 20 per
     * second.
     */
    private int minAgeSeconds;
    /**
     * TPS floor shared by the global sweep, the chunk listener and the worker. It is also the
     * default floor for dynamic limits in scaled.
     */
    private double minTps;
    /**
     * Batch size per tick of the global sweep; 450 eligible items with 200 per tick are removed
     * over three ticks as 200, 200 and 50.
     */
    private int itemsPerTick;
    /**
     * Time of the last low-TPS admin notice from the chunk worker. It starts at 0, so the first
     * notice is not held back by the 10-second cooldown.
     */
    private long lastLowTpsNotifyMillis = 0;

    /**
     * Created in onEnable after the first reloadAll, so that call skips the service reload; later
     * reloads forward to it.
     */
    private EntityCleanupService entityCleanupService;

    /**
     * Task handles kept so that restarting a timer or disabling the plugin can cancel the running
     * task.
     */
    private BukkitTask clearTimerTask;
    private BukkitTask chunkCleanupWorkerTask;

    /**
     * Remaining-second values at which the countdown broadcasts a warning; being a set, duplicate
     * config entries collapse into one.
     */
    private Set<Integer> warningTimes;
    /**
     * Final, so each reload clears and refills the same set.
     */
    private final Set<Material> materialBlacklist = new HashSet<>();

    /**
     * Upper-cased on load. Only the value ALL turns the world filter off; any other value makes
     * worldList act as an allow list.
     */
    private String worldMode;
    /**
     * Stored lower-cased so that world matching in isWorldAllowed ignores case.
     */
    private Set<String> worldList;

    /**
     * Loaded by loadAndMergeYaml on each reload; msg and sendInfo read from it.
     */
    private FileConfiguration messages;
    private FileConfiguration blacklist;

    /**
     * Seconds until the next automatic sweep. It is reset to intervalSeconds on reload and after
     * each timer-triggered clear, and shown by /cd next and /cd status.
     */
    private int timeLeft;
    /**
     * Set while a global sweep is collecting or removing items. compareAndSet in runClear keeps a
     * second sweep from starting, and the countdown pauses while the flag is set.
     */
    private final AtomicBoolean clearing = new AtomicBoolean(false);

    /**
     * Expected file versions; checkYamlVersion writes them back when a file's stored version is
     * lower.
     */
    private static final int CONFIG_VERSION = 2;
    private static final int MESSAGES_VERSION = 2;
    private static final int BLACKLIST_VERSION = 1;

    // ===== Missing message keys (log once) =====
    private final Set<String> missingMessageKeysLogged = ConcurrentHashMap.newKeySet();

    // ================= UPDATE CHECKER =================
    private static final String MODRINTH_PLUGIN_URL = "https://modrinth.com/plugin/cleardropsplus";
    /**
     * Default for update-checker.api-url; only the first version_number value in its response is
     * used.
     */
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/cleardropsplus/version";

    /**
     * The async update task writes these and onJoin reads them on the main thread, hence volatile.
     */
    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = null;
    private volatile String currentVersion = null;
    private volatile String updateMessage = null;

    /**
     * Copied from the update-checker section on every reload.
     */
    private boolean updateCheckerEnabled;
    private String updateApiUrl;
    private boolean updateNotifyAdminsOnJoin;
    private boolean updateNotifyConsole;

    // ================= CHUNK CLEANUP SETTINGS =================
    private boolean chunkCleanupEnabled;
    /**
     * Global fallbacks for the chunk path; each value can be overridden per world through wcInt or
     * wcBool.
     */
    private int chunkCleanupMinItems;
    /**
     * Clamped to at least 1 on load, and possibly reduced by scaled on each worker run.
     */
    private int chunkCleanupMaxChunksPerTick;
    private int chunkCleanupMaxRemovePerChunk;
    /**
     * Zero turns off the per-chunk cooldown check in onChunkLoad.
     */
    private int chunkCleanupChunkCooldownSeconds;
    /**
     * When true, chunks generated for the first time are never queued.
     */
    private boolean chunkCleanupOnlyIfNotNewChunk;
    /**
     * Controls the low-TPS notice from the worker, and is the per-world fallback for trigger and
     * result notices.
     */
    private boolean chunkCleanupNotifyAdmins;

    // ===== Notifications =====
    private boolean notifyGlobalClearStartPlayers;
    private boolean notifyGlobalClearStartConsole;
    private boolean notifyGlobalClearFinishPlayers;
    private boolean notifyGlobalClearFinishConsole;

    private boolean notifyWarningsBeforeClearPlayers;
    private boolean notifyWarningsBeforeClearConsole;

    private boolean notifyClearStoppedLowTpsPlayers;
    private boolean notifyClearStoppedLowTpsConsole;


    /**
     * Config value for debug output. It is ignored once debugRuntimeOverride has been set by /cd
     * debug.
     */
    private boolean debugEnabled;

    /**
     * Console and file outputs are independent, so debug lines can go to either one, both or
     * neither.
     */
    private boolean debugToConsole;
    private boolean debugToFile;

    // Runtime debug override (set via /cd debug start|stop at runtime)
    private boolean debugRuntimeOverride = false;
    private boolean debugRuntimeEnabled = false;

    /**
     * Both stay null unless debug and file output are enabled in config; debug() then writes to
     * the console only.
     */
    private File debugDir;
    private File debugFile;

    // ===== Anti-spam debug throttles =====
    private final Map<String, Long> lastDebugQueuedAtMillis = new ConcurrentHashMap<>();
    /**
     * Per-key timestamps for the two debug throttles. Each check prunes them, so only keys seen
     * within the window remain.
     */
    private final Map<String, Long> lastDebugScanAtMillis = new ConcurrentHashMap<>();

    /**
     * One queued log or one scan log per key every 5 seconds at most.
     */
    private static final long DEBUG_QUEUE_THROTTLE_MS = 5000;
    private static final long DEBUG_SCAN_THROTTLE_MS = 5000;

    // ===== Statistics =====
    private long globalClearsStarted = 0;
    /**
     * Statistics for /cd stats. reloadAll does not reset them, so they cover the whole time since
     * the plugin was enabled.
     */
    private long globalClearsCompleted = 0;
    private long globalItemsRemovedTotal = 0;
    private long globalItemsRemovedLast = 0;
    private long globalLastRunAtMillis = 0;

    /**
     * The chunk counters are shared by the automatic chunk path and /cd cleanhere.
     */
    private long chunkCleansTriggered = 0;
    private long chunkItemsRemovedTotal = 0;
    private long chunkItemsRemovedLast = 0;
    private long chunkLastRunAtMillis = 0;

    /**
     * The global count adds one for each low-TPS refusal in runClear. The chunk total counts
     * worker runs paused for low TPS, and the notified count only those runs that also sent an
     * admin notice.
     */
    private long skippedLowTpsGlobal = 0;
    private long skippedLowTpsChunkTotal = 0;
    private long skippedLowTpsChunkNotified = 0;

    /**
     * Largest queue size seen since the last reload, updated whenever a chunk is queued.
     */
    private int chunkQueueHighWatermark = 0;

    // ================= CHUNK QUEUE (anti-lag) =================
    private static final class ChunkRef {
        /**
         * Identifies a chunk by world UUID and chunk coordinates. Queued entries therefore hold no
         * Chunk or World object, and the worker resolves them again when it processes them.
         */
        final UUID worldId;
        final int x;
        final int z;

        ChunkRef(UUID worldId, int x, int z) {
            this.worldId = worldId;
            this.x = x;
            this.z = z;
        }

        /**
         * Text key used for deduplication, cooldowns and debug throttling; its world:x:z format
         * must match scanKey in scanAndMaybeCleanChunk.
         */
        String key() {
            return worldId + ":" + x + ":" + z;
        }
    }

    /**
     * First-in, first-out queue that onChunkLoad fills and the worker task drains.
     */
    private final ConcurrentLinkedQueue<ChunkRef> chunkQueue = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the keys in the queue, so a chunk loaded again before it is processed is not queued
     * twice. The worker removes the key after polling it.
     */
    private final Set<String> queuedChunkKeys = ConcurrentHashMap.newKeySet();
    /**
     * Time each chunk was last thinned by the automatic chunk path, used for the cooldown at load
     * time; cleared on reload and disable.
     */
    private final Map<String, Long> lastCleanedAtMillis = new ConcurrentHashMap<>();

    // ================= BSTATS =================
    private static final int BSTATS_PLUGIN_ID = 28508;

    /**
     * Copies the bundled resource into the data folder if it is absent, then loads the disk copy.
     * Every key present in the bundled copy but missing on disk is added, and the file is saved
     * once if anything changed; existing values are never overwritten. getKeys(true) walks nested
     * paths, so a missing leaf inside an existing section is also filled. If the bundled resource
     * is missing, requireNonNull throws and the catch only logs a warning; the disk copy is still
     * returned.
     */
    private FileConfiguration loadAndMergeYaml(String resourceName) {

        File file = new File(getDataFolder(), resourceName);

        if (!file.exists()) {
            saveResource(resourceName, false);
        }

        FileConfiguration current = YamlConfiguration.loadConfiguration(file);
        boolean updated = false;

        try (InputStreamReader reader =
                     new InputStreamReader(Objects.requireNonNull(getResource(resourceName)), StandardCharsets.UTF_8)) {

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);

            for (String key : defaults.getKeys(true)) {
                if (!current.contains(key)) {
                    current.set(key, defaults.get(key));
                    updated = true;
                }
            }

            if (updated) {
                current.save(file);
                getLogger().info(resourceName + " was updated with missing default values.");
            }

        } catch (Exception ex) {
            getLogger().warning("Could not merge defaults for " + resourceName + ": " + ex.getMessage());
        }

        return current;
    }

    /**
     * A missing version key reads as 0, so it always counts as outdated. Only the version number
     * is raised here, since missing keys have already been filled by loadAndMergeYaml or
     * copyDefaults. Versions above the expected one are left untouched.
     */
    private void checkYamlVersion(String fileName, FileConfiguration config, String key, int expectedVersion) {

        int currentVersion = config.getInt(key, 0);

        if (currentVersion < expectedVersion) {
            getLogger().warning(
                    fileName + " is outdated (found: " + currentVersion + ", expected: " + expectedVersion + ")."
            );
            getLogger().warning("Missing values may have been added automatically. Please review the file if needed.");

            config.set(key, expectedVersion);

            try {
                config.save(new File(getDataFolder(), fileName));
                getLogger().info(fileName + " version was updated to " + expectedVersion + ".");
            } catch (Exception ex) {
                getLogger().warning("Could not update version for " + fileName + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Returns text with § colour codes: green for true, red for false.
     */
    private String formatBoolYesNo(boolean value) {
        return value ? "§aYES" : "§cNO";
    }

    private String formatBoolEnabled(boolean value) {
        return value ? "§aENABLED" : "§cDISABLED";
    }
    // =========================================================

    @Override
    public void onEnable() {

        // Each default file is written only when absent, so existing server edits survive a
        // restart.
        saveDefaultConfig();

        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }
        if (!new File(getDataFolder(), "blacklist.yml").exists()) {
            saveResource("blacklist.yml", false);
        }

        // Must run before the tasks start, because the timer and the worker read intervalSeconds,
        // warningTimes, minTps and the other fields it sets.
        reloadAll();

        if (updateCheckerEnabled) {
            checkForUpdates();
        }

        // bStats
        new Metrics(this, BSTATS_PLUGIN_ID);

        // Registers this object for the join and chunk-load handlers below.
        Bukkit.getPluginManager().registerEvents(this, this);
        // requireNonNull throws if the cleardrops command is not declared in plugin.yml, and
        // enabling then fails.
        Objects.requireNonNull(getCommand("cleardrops")).setTabCompleter(this);

        startTimer();
        startChunkCleanupWorker();
        // Created after reloadAll, so the service reload inside reloadAll is skipped on the first
        // enable.
        this.entityCleanupService = new EntityCleanupService(this);
        this.entityCleanupService.start();
        logBanner();
    }

    /**
     * Prints a startup summary to the console. The entity-cleanup state is read straight from
     * config rather than from the service.
     */
    private void logBanner() {

        String name = this.getDescription().getName();
        String version = this.getDescription().getVersion();

        Bukkit.getConsoleSender().sendMessage("§8§m----------------------------------------");
        Bukkit.getConsoleSender().sendMessage("§8[§a§l" + name + "§8] §7Plugin started successfully");
        Bukkit.getConsoleSender().sendMessage("§7Version: §a" + version);
        Bukkit.getConsoleSender().sendMessage("§7Server: §f" + Bukkit.getName());
        Bukkit.getConsoleSender().sendMessage("§7Bukkit: §f" + Bukkit.getBukkitVersion());
        Bukkit.getConsoleSender().sendMessage("§7Status: §a§lENABLED");
        Bukkit.getConsoleSender().sendMessage(
                "§7Entity Cleanup: " + formatBoolEnabled(this.getConfig().getBoolean("entity-cleanup.enabled", false))
        );

        Bukkit.getConsoleSender().sendMessage("§8§m----------------------------------------");
    }

    @Override
    public void onDisable() {

        // Cancels the timer, the worker and the entity service before the shared maps are cleared,
        // so no scheduled task reads them afterwards.
        if (clearTimerTask != null) {
            clearTimerTask.cancel();
            clearTimerTask = null;
        }
        if (chunkCleanupWorkerTask != null) {
            chunkCleanupWorkerTask.cancel();
            chunkCleanupWorkerTask = null;
        }
        if (entityCleanupService != null) {
            entityCleanupService.shutdown();
            entityCleanupService = null;
        }

        // Empties the queue, the dedup keys, the cooldowns and the throttle maps, so nothing is
        // kept from this run.
        chunkQueue.clear();
        queuedChunkKeys.clear();
        lastCleanedAtMillis.clear();
        lastDebugQueuedAtMillis.clear();
        lastDebugScanAtMillis.clear();
        missingMessageKeysLogged.clear();

        Bukkit.getConsoleSender().sendMessage("§8[§cClearDropsPlus§8] §7Plugin disabled.");
    }

    // ================= UPDATE CHECKER =================
    private void checkForUpdates() {

        // Set on the calling thread before the async task starts, so the task compares against the
        // current plugin version.
        currentVersion = this.getDescription().getVersion();

        // The HTTP request runs off the main thread. Results are published through the volatile
        // fields, and console output is scheduled back onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {

            HttpURLConnection connection = null;

            try {
                URL url = new URL(updateApiUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                // The 5-second timeouts limit how long a slow response can occupy the async
                // worker.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "ClearDropsPlus-UpdateChecker");

                int responseCode = connection.getResponseCode();

                // Any status other than 200 ends the check with only a debug line, and
                // updateAvailable stays false.
                if (responseCode != 200) {
                    debug("Update check failed: HTTP " + responseCode);
                    return;
                }

                String json;
                try (InputStream in = connection.getInputStream()) {
                    // Reads the whole body at once; the try-with-resources closes the stream
                    // before parsing.
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }

                String foundVersion = extractFirstVersionNumber(json);

                if (foundVersion == null || foundVersion.isBlank()) {
                    debug("Update check failed: could not read version_number from Modrinth response");
                    return;
                }

                latestVersion = foundVersion;

                // Compares by case-insensitive equality, not by version order, so any published
                // version string that differs from the plugin's marks an update as available.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {

                    updateAvailable = true;
                    updateMessage =
                            "§8[§6ClearDropsPlus§8] §eUpdate available! " +
                                    "§7Current: §f" + currentVersion +
                                    " §8➜ §7Latest: §a" + latestVersion;

                    if (updateNotifyConsole) {
                        // Console output is handed to the main thread with runTask, since this
                        // code runs on an async thread.
                        Bukkit.getScheduler().runTask(ClearDropsPlus.this, () -> {
                            Bukkit.getConsoleSender().sendMessage("§8§m----------------------------------------");
                            Bukkit.getConsoleSender().sendMessage(updateMessage);
                            Bukkit.getConsoleSender().sendMessage("§7Download: §b" + MODRINTH_PLUGIN_URL);
                            Bukkit.getConsoleSender().sendMessage("§8§m----------------------------------------");
                        });
                    }

                } else {
                    debug("Update check: plugin is up to date (" + currentVersion + ")");
                }

            } catch (Exception ex) {
                // Covers failures such as a malformed api-url, a network error or a timeout, and
                // logs them only through debug.
                debug("Update check failed: " + ex.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Pulls the value of the first version_number field from the raw response text with a regex
     * instead of a JSON parser. For text containing "version_number": "2.1.0" it returns 2.1.0,
     * and it returns null for blank text or text without that field.
     */
    private String extractFirstVersionNumber(String json) {

        if (json == null || json.isBlank()) return null;

        Pattern pattern = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(json);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }
    // =========================================================

    // ================= RELOAD =================
    private void reloadAll() {

        // copyDefaults plus saveConfig writes keys that are present in the bundled config.yml but
        // missing on disk back into the file. initDebug comes right after, because it reads these
        // freshly loaded values.
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();

        // Debug bootstrap
        initDebug();

        messages = loadAndMergeYaml("messages.yml");
        blacklist = loadAndMergeYaml("blacklist.yml");

        // Version checks run after the merges, so missing keys are filled before the version
        // number is raised.
        checkYamlVersion("config.yml", getConfig(), "config-version", CONFIG_VERSION);
        checkYamlVersion("messages.yml", messages, "messages-version", MESSAGES_VERSION);
        checkYamlVersion("blacklist.yml", blacklist, "blacklist-version", BLACKLIST_VERSION);

        // Each setting falls back to its default when the key is missing, for example a
        // 3600-second interval.
        intervalSeconds = getConfig().getInt("clear.interval-seconds", 3600);
        minItemsToClear = getConfig().getInt("safety.min-items-to-clear", 1);
        minAgeSeconds = getConfig().getInt("filters.minAgeSeconds", 0);

        minTps = getConfig().getDouble("safety.min-tps", 16.0);
        itemsPerTick = getConfig().getInt("performance.items-per-tick", 200);

        // Rebuilt as a new set on each reload; the countdown only tests membership.
        warningTimes = new HashSet<>(getConfig().getIntegerList("warnings.times-seconds"));

        // Names are trimmed and upper-cased before Material.valueOf, so " diamond " becomes
        // DIAMOND. Unknown names are counted and logged but do not stop the load.
        materialBlacklist.clear();
        int invalid = 0;

        for (String mat : blacklist.getStringList("materials")) {
            if (mat == null) continue;

            String cleaned = mat.trim();
            if (cleaned.isEmpty()) continue;

            try {
                materialBlacklist.add(Material.valueOf(cleaned.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                invalid++;
                getLogger().warning("Invalid material in blacklist.yml: " + cleaned);
            }
        }

        getLogger().info("Loaded " + materialBlacklist.size() + " blacklisted materials.");
        if (invalid > 0) getLogger().warning("Ignored " + invalid + " invalid blacklist entries.");

        // Upper-cased, so that all and ALL behave the same in isWorldAllowed.
        worldMode = getConfig().getString("worlds.mode", "ALL").toUpperCase(Locale.ROOT);

        worldList = new HashSet<>();
        for (String w : getConfig().getStringList("worlds.list")) {
            if (w == null) continue;
            String cleaned = w.trim();
            if (cleaned.isEmpty()) continue;
            worldList.add(cleaned.toLowerCase(Locale.ROOT));
        }

        chunkCleanupEnabled = getConfig().getBoolean("chunk-cleanup.enabled", false);
        chunkCleanupMinItems = getConfig().getInt("chunk-cleanup.min-items", 100);
        // Chunk limits are clamped: at least one chunk per run and one item per chunk, and a
        // cooldown of at least zero seconds.
        chunkCleanupMaxChunksPerTick = Math.max(1, getConfig().getInt("chunk-cleanup.max-chunks-per-tick", 1));
        chunkCleanupMaxRemovePerChunk = Math.max(1, getConfig().getInt("chunk-cleanup.max-remove-per-chunk", 200));
        chunkCleanupChunkCooldownSeconds = Math.max(0, getConfig().getInt("chunk-cleanup.chunk-cooldown-seconds", 120));
        chunkCleanupOnlyIfNotNewChunk = getConfig().getBoolean("chunk-cleanup.only-existing-chunks", true);
        chunkCleanupNotifyAdmins = getConfig().getBoolean("chunk-cleanup.notify-admins", false);

        // Notifications
        notifyWarningsBeforeClearPlayers = getConfig().getBoolean("notifications.warnings-before-clear.broadcast-players", true);
        notifyWarningsBeforeClearConsole = getConfig().getBoolean("notifications.warnings-before-clear.console", true);

        notifyGlobalClearStartPlayers = getConfig().getBoolean("notifications.global-clear-start.broadcast-players", true);
        notifyGlobalClearStartConsole = getConfig().getBoolean("notifications.global-clear-start.console", true);

        notifyGlobalClearFinishPlayers = getConfig().getBoolean("notifications.global-clear-finish.broadcast-players", true);
        notifyGlobalClearFinishConsole = getConfig().getBoolean("notifications.global-clear-finish.console", true);

        notifyClearStoppedLowTpsPlayers = getConfig().getBoolean("notifications.clear-stopped-low-tps.broadcast-players", true);
        notifyClearStoppedLowTpsConsole = getConfig().getBoolean("notifications.clear-stopped-low-tps.console", true);

        updateCheckerEnabled = getConfig().getBoolean("update-checker.enabled", true);
        updateApiUrl = getConfig().getString("update-checker.api-url", MODRINTH_API_URL);
        updateNotifyAdminsOnJoin = getConfig().getBoolean("update-checker.notify-admins-on-join", true);
        updateNotifyConsole = getConfig().getBoolean("update-checker.notify-console", true);
        // Update state is reset so no stale notice is shown; /cd reload starts a fresh check
        // afterwards when the checker is enabled.
        updateAvailable = false;
        latestVersion = null;
        updateMessage = null;
        currentVersion = this.getDescription().getVersion();

        // Restarting the countdown means every reload pushes the next automatic sweep a full
        // interval away.
        timeLeft = intervalSeconds;

        // Queue, dedup keys and cooldowns are dropped; chunks that are already loaded are queued
        // again only when they next load.
        chunkQueue.clear();
        queuedChunkKeys.clear();
        lastCleanedAtMillis.clear();

        lastDebugQueuedAtMillis.clear();
        lastDebugScanAtMillis.clear();

        chunkQueueHighWatermark = 0;
        missingMessageKeysLogged.clear();

        // Null on the first call from onEnable, so only later reloads reach the entity service.
        if (entityCleanupService != null) {
            entityCleanupService.reload();
        }
    }
    // =========================================================

    // ================= GLOBAL TIMER =================
    private void startTimer() {

        // Cancels any running countdown first, so calling this twice does not make the counter
        // tick twice as fast.
        if (clearTimerTask != null && !clearTimerTask.isCancelled()) {
            clearTimerTask.cancel();
        }

        // Runs every 20 ticks after a 20-tick delay, so timeLeft drops by one roughly each second
        // at full TPS.
        clearTimerTask = new BukkitRunnable() {
            @Override public void run() {

                // While a sweep is running, the countdown freezes instead of going negative or
                // starting another sweep.
                if (clearing.get()) return;

                timeLeft--;

                // Checked after the decrement: with warnings at 60 and 10, the messages go out on
                // the ticks where the counter reaches 60 and 10.
                if (warningTimes.contains(timeLeft)) {
                    broadcastConfigured(
                            msg("warnings.beforeClear", Map.of("time", formatTime(timeLeft))),
                            notifyWarningsBeforeClearPlayers,
                            notifyWarningsBeforeClearConsole
                    );
                }

                // timeLeft is reset whether or not runClear removed anything, so a sweep refused
                // for low TPS or too few items waits a full interval.
                if (timeLeft <= 0) {
                    runClear(null);
                    timeLeft = intervalSeconds;
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }
    // =========================================================

    // ================= GLOBAL CLEAR =================
    private void runClear(CommandSender sender) {

        // A null sender means the countdown started the sweep. With a command sender, refusals are
        // reported back to that sender.
        String reason = (sender == null) ? "AUTO" : "MANUAL";

        // Claims the clearing flag atomically. Every early return below releases it again, so
        // later sweeps are not blocked.
        if (!clearing.compareAndSet(false, true)) {
            if (sender != null) sender.sendMessage(msg("clear.alreadyRunning"));
            return;
        }

        // Uses the first TPS average reported by the server. Below minTps the sweep is refused and
        // counted, and only a command sender is told the reason.
        double tps = Bukkit.getTPS()[0];
        if (tps < minTps) {
            skippedLowTpsGlobal++;
            debug("Global clear skipped (low TPS " + String.format(Locale.US, "%.1f", tps) + " < " + minTps + ")");
            clearing.set(false);
            if (sender != null) {
                sender.sendMessage(msg("clear.skippedLowTps", Map.of(
                        "tps", String.format(Locale.US, "%.1f", tps),
                        "min_tps", String.valueOf(minTps),
                        "reason", reason
                )));
            }
            return;
        }

        // All items are collected on this tick and removed in later batches. An item that
        // despawns, is picked up or is removed in between is skipped by the isDead check.
        Map<String, Integer> clearedPerWorld = new HashMap<>();
        List<Item> items = new ArrayList<>();

        for (World world : Bukkit.getWorlds()) {

            if (!isWorldAllowed(world.getName())) continue;

            for (Item item : world.getEntitiesByClass(Item.class)) {

                if (!isItemEligible(item)) continue;

                items.add(item);
            }
        }

        // Below the threshold nothing counts as started; with minItemsToClear at 1, only an empty
        // result aborts.
        if (items.size() < minItemsToClear) {
            clearing.set(false);
            if (sender != null) {
                sender.sendMessage(msg("clear.notEnoughItems", Map.of(
                        "count", String.valueOf(items.size()),
                        "min", String.valueOf(minItemsToClear)
                )));
            }
            return;
        }

        // From here on the sweep counts as started, and the last-run figures are reset for this
        // run.
        globalClearsStarted++;
        globalItemsRemovedLast = 0;
        globalLastRunAtMillis = System.currentTimeMillis();

        debug("Global clear started (" + reason + ")");

        broadcastConfigured(
                msg("clear.started"),
                notifyGlobalClearStartPlayers,
                notifyGlobalClearStartConsole
        );

        // Removal starts one tick later and is spread over ticks, itemsPerTick at a time, with TPS
        // checked again before each batch.
        new BukkitRunnable() {
            int index = 0;

            @Override
            public void run() {

                double currentTps = Bukkit.getTPS()[0];
                // Stopping here leaves the remaining items in place and releases the flag. The
                // completed counter and the per-world messages are reached only when the whole
                // list has been processed.
                if (currentTps < minTps) {
                    cancel();
                    clearing.set(false);

                    broadcastConfigured(
                            msg("clear.stoppedLowTps", Map.of(
                                    "tps", String.format(Locale.US, "%.1f", currentTps),
                                    "min_tps", String.valueOf(minTps),
                                    "reason", "TPS"
                            )),
                            notifyClearStoppedLowTpsPlayers,
                            notifyClearStoppedLowTpsConsole
                    );
                    return;
                }

                int removed = 0;

                // Dead or missing items advance index without counting toward itemsPerTick, so one
                // tick may step over more entries than the batch size.
                while (index < items.size() && removed < itemsPerTick) {

                    Item item = items.get(index++);
                    if (item == null || item.isDead()) continue;

                    // The world name is read before remove() for the per-world tally.
                    String worldName = item.getWorld().getName();
                    item.remove();
                    removed++;
                    globalItemsRemovedLast++;
                    globalItemsRemovedTotal++;

                    clearedPerWorld.merge(worldName, 1, Integer::sum);
                }

                // The list is exhausted, so this repeating task cancels itself and the sweep
                // counts as completed.
                if (index >= items.size()) {
                    cancel();
                    globalClearsCompleted++;
                    debug("Global clear finished. Removed last=" + globalItemsRemovedLast + ", total=" + globalItemsRemovedTotal);

                    // The flag is cleared only here and in the low-TPS branch, so the countdown
                    // stays frozen for the whole batched sweep.
                    clearing.set(false);

                    // Aggregated broadcast (no spam)
                    clearedPerWorld.forEach((world, amount) ->
                            broadcastConfigured(
                                    msg("clear.clear-done-world", Map.of(
                                            "world", world,
                                            "amount", String.valueOf(amount)
                                    )),
                                    notifyGlobalClearFinishPlayers,
                                    notifyGlobalClearFinishConsole
                            )
                    );
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }
    // =========================================================

    // ================= UPDATE JOIN NOTIFY =================
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {

        // Only players with cleardrops.admin get the notice, and only after the async check has
        // found a differing version.
        if (!updateCheckerEnabled) return;
        if (!updateNotifyAdminsOnJoin) return;
        if (!updateAvailable) return;

        Player player = event.getPlayer();

        if (!player.hasPermission("cleardrops.admin")) return;

        // Sent 40 ticks later, about two seconds, and only if the player is still online by then.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return;

            player.sendMessage("§8§m----------------------------------------");
            player.sendMessage("§8[§6ClearDropsPlus§8] §eUpdate available!");
            player.sendMessage("§7Current: §f" + currentVersion + " §8➜ §7Latest: §a" + latestVersion);
            sendClickableLink(player);
            player.sendMessage("§8§m----------------------------------------");

        }, 40L);
    }
    // =========================================================

    // ================= CHUNK CLEANUP (MEMORY SAFE) =================
    @EventHandler
    public void onChunkLoad(@NotNull ChunkLoadEvent event) {

        // Each guard below drops the chunk without queuing it. Only the cooldown reads stored
        // state; the others depend on settings and the current TPS.
        if (!chunkCleanupEnabled) return;

        // Wenn aktiv, loggen wir NICHT jede Chunk-Load Entscheidung (Spam)
        if (chunkCleanupOnlyIfNotNewChunk && event.isNewChunk()) return;

        Chunk chunk = event.getChunk();
        World world = chunk.getWorld();

        // A per-world enabled value can only switch a world off, because this line is reached only
        // when the global switch is on.
        if (!isWorldAllowed(world.getName())) return;
        if (!wcBool(world, "enabled", chunkCleanupEnabled)) return;

        double tps = Bukkit.getTPS()[0];
        // A low-TPS load is dropped without queuing and without counting it as a skip.
        if (tps < minTps) return;

        ChunkRef ref = new ChunkRef(world.getUID(), chunk.getX(), chunk.getZ());
        String key = ref.key();

        // The cooldown is in seconds: with 120, a chunk cleaned at time t and loaded again 60
        // seconds later is not queued. A chunk never cleaned reads 0 and always passes.
        int cooldownSecondsHere = wcInt(world, "chunk-cooldown-seconds", chunkCleanupChunkCooldownSeconds);
        long now = System.currentTimeMillis();

        long last = lastCleanedAtMillis.getOrDefault(key, 0L);
        if (cooldownSecondsHere > 0 && (now - last) < (cooldownSecondsHere * 1000L)) return;

        // add returns false when the key is already queued, which keeps duplicates out of the
        // queue.
        if (queuedChunkKeys.add(key)) {
            chunkQueue.add(ref);

            int size = chunkQueue.size();
            // Tracks the peak queue size shown by /cd status and /cd stats.
            if (size > chunkQueueHighWatermark) chunkQueueHighWatermark = size;

            // Optional debug: throttled queued log (max 1 per chunk / 5s)
            if (shouldLogQueued(key, now, DEBUG_QUEUE_THROTTLE_MS)) {
                debug("Queued chunk " + world.getName() + " [" + ref.x + "," + ref.z + "], queue=" + size);
            }

            // Optional warning: very large queue (throttled)
            if (size >= 50 && shouldLogQueued("QUEUE_SIZE", now, DEBUG_QUEUE_THROTTLE_MS)) {
                // Shares the queued throttle map under a fixed key, so this line appears at most
                // once per window.
                debug("Chunk cleanup queue size high: " + size);
            }
        }
    }

    /**
     * Starts the task that drains the chunk queue, cancelling any earlier worker first so two
     * never run at once.
     */
    private void startChunkCleanupWorker() {

        if (chunkCleanupWorkerTask != null && !chunkCleanupWorkerTask.isCancelled()) {
            chunkCleanupWorkerTask.cancel();
        }

        // Runs every 2 ticks. While chunk cleanup is disabled it keeps running but returns at
        // once.
        chunkCleanupWorkerTask = new BukkitRunnable() {
            @Override public void run() {

                if (!chunkCleanupEnabled) return;

                double tps = Bukkit.getTPS()[0];
                // A low-TPS run leaves the queue untouched, so chunks wait for a later run instead
                // of being dropped.
                if (tps < minTps) {
                    skippedLowTpsChunkTotal++;

                    debug("Chunk cleanup worker paused (low TPS " + String.format(Locale.US, "%.1f", tps) + " < " + minTps + ")");
                    maybeNotifyLowTps(tps);
                    return;
                }

                // With dynamic limits off this is the configured value; otherwise it shrinks with
                // TPS and may reach zero.
                int maxChunksThisRun = scaled(chunkCleanupMaxChunksPerTick, tps);
                if (maxChunksThisRun <= 0) {
                    debug("Chunk cleanup worker skipped (scaled=0 at TPS " + String.format(Locale.US, "%.1f", tps) + ")");
                    return;
                }

                int processed = 0;

                // Only chunks actually scanned count toward the limit. Entries whose world is gone
                // or whose chunk has unloaded are discarded without counting, so the loop keeps
                // polling.
                while (processed < maxChunksThisRun) {

                    ChunkRef ref = chunkQueue.poll();
                    if (ref == null) break;

                    String key = ref.key();

                    try {
                        World world = Bukkit.getWorld(ref.worldId);
                        if (world == null) continue;

                        // isChunkLoaded is checked first, so getChunkAt does not load an unloaded
                        // chunk again.
                        if (!world.isChunkLoaded(ref.x, ref.z)) continue;

                        Chunk chunk = world.getChunkAt(ref.x, ref.z);
                        scanAndMaybeCleanChunk(chunk);

                        processed++;

                    } finally {
                        // The key is released in finally, so discarded or failing entries can be
                        // queued again on a later load.
                        queuedChunkKeys.remove(key);
                    }
                }
            }
        }.runTaskTimer(this, 1L, 2L);
    }
    // =========================================================

    // ================= DEBUG =================
    private void initDebug() {

        // Called on each reload. Both file fields are reset, so turning file output off in config
        // stops file writes.
        debugEnabled = getConfig().getBoolean("debug.enabled", false);
        debugToConsole = getConfig().getBoolean("debug.to-console", true);
        debugToFile = getConfig().getBoolean("debug.to-file", true);

        debugDir = null;
        debugFile = null;

        // With debug or file output off, the directory is not created and debugFile stays null.
        if (!debugEnabled || !debugToFile) return;

        debugDir = new File(getDataFolder(), "debug");
        if (!debugDir.exists()) {
            boolean created = debugDir.mkdirs();
            if (!created) getLogger().warning("Could not create debug directory: " + debugDir.getAbsolutePath());
        }

        // The file name takes the date of the last reload, for example debug-<date>.log with the
        // default prefix; it does not change at midnight until the next reload.
        String date = LocalDate.now().toString(); // YYYY-MM-DD
        String prefix = getConfig().getString("debug.file-prefix", "debug");
        debugFile = new File(debugDir, prefix + "-" + date + ".log");
    }

    private void debug(String msg) {

        // Once /cd debug has been used, the runtime choice wins over config until the plugin
        // restarts, because reloadAll does not reset the override.
        boolean active = debugRuntimeOverride ? debugRuntimeEnabled : debugEnabled;
        if (!active) return;

        String line = "[" + LocalTime.now().withNano(0) + "] " + msg;

        if (debugToConsole) {
            getLogger().info("[DEBUG] " + msg);
        }

        if (!debugToFile || debugFile == null) return;

        // Opens the file in append mode for each line. Write errors are swallowed, so debug output
        // cannot break the caller.
        try (FileWriter fw = new FileWriter(debugFile, true);
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(line);
            bw.newLine();
        } catch (Exception ignored) {}
    }
    // =========================================================

    // ================= LOW TPS NOTIFY (anti-spam) =================
    private void maybeNotifyLowTps(double tps) {

        // Sends nothing when the global notify-admins setting is off, even though the worker still
        // counts the skip.
        if (!chunkCleanupNotifyAdmins) return;

        long now = System.currentTimeMillis();

        // Max every 10 seconds
        long cooldownMs = 10_000;

        // With a 10-second cooldown, a worker paused every 2 ticks sends at most one notice per 10
        // seconds rather than one per run.
        if (now - lastLowTpsNotifyMillis >= cooldownMs) {
            lastLowTpsNotifyMillis = now;

            skippedLowTpsChunkNotified++;

            debug("Chunk cleanup skipped due to low TPS (notify sent). TPS=" +
                    String.format(Locale.US, "%.1f", tps) + " < " + minTps);

            notifyAdmins(msg("chunk-cleanup.skipped-low-tps", Map.of(
                    "tps", String.format(Locale.US, "%.1f", tps),
                    "min_tps", String.valueOf(minTps)
            )));
        }
    }
    // =========================================================

    // ================= CHUNK CLEANUP EXECUTION =================
    /**
     * Scans the given chunk and removes eligible dropped items if thresholds are met.
     * <p>
     * Rules:
     * - Respects blacklist and protected items (named/lore/persistent).
     * - Respects min-age filter (item ticks lived).
     * - Uses per-world overrides via {@code world-settings.<world>.chunk-cleanup.*} (with global fallbacks).
     * - Applies a dynamic cap based on current server TPS (if enabled).
     * - Notifies admins on trigger/cleanup (per-world override via {@code notify-admins}).
     * <p>
     * Side effects:
     * - Removes Item entities from the world.
     * - Updates counters (global chunk stats and per-chunk cooldown map).
     *
     * @param chunk the chunk to scan and potentially clean
     */
    private void scanAndMaybeCleanChunk(Chunk chunk) {

        World world = chunk.getWorld();
        Entity[] entities = chunk.getEntities();

        // Built in the same world:x:z format as ChunkRef.key, so scan throttling and cooldown keys
        // line up.
        String scanKey = world.getUID() + ":" + chunk.getX() + ":" + chunk.getZ();
        long now = System.currentTimeMillis();

        // 1) Scan info
        if (shouldLogScan(scanKey, now, DEBUG_SCAN_THROTTLE_MS)) {
            debug("Chunk scan " + world.getName() + " [" + chunk.getX() + "," + chunk.getZ() + "] entities=" + entities.length);
        }

        // Per-world overrides (fallback to global if not set)
        int minItemsHere = Math.max(1, wcInt(world, "min-items", chunkCleanupMinItems));
        int maxRemoveBase = Math.max(1, wcInt(world, "max-remove-per-chunk", chunkCleanupMaxRemovePerChunk));

        // Dynamic cap (TPS-aware) to avoid spikes on low tick rates
        double tps = Bukkit.getTPS()[0];
        // The cap is scaled again here with the current TPS, because TPS may have changed since
        // the worker checked it.
        int maxRemoveHere = scaled(maxRemoveBase, tps);
        if (maxRemoveHere <= 0) {
            // Keep it cheap: no mass notifications here (low TPS notify is handled in worker)
            debug("Chunk cleanup skipped (scaled max-remove=0) in " + world.getName() + " (TPS=" + String.format(Locale.US, "%.1f", tps) + ")");
            return;
        }

        boolean notifyAdminsHere = wcBool(world, "notify-admins", chunkCleanupNotifyAdmins);

        // Count eligible items early => only iterate again if condition met
        int matchCount = 0;

        // The first pass only counts up to the threshold, so a chunk with 1000 items and min-items
        // 100 stops counting at 100.
        for (Entity entity : entities) {
            if (!(entity instanceof Item item)) continue;
            if (!isItemEligible(item)) continue;

            matchCount++;
            if (matchCount >= minItemsHere) break; // early exit when threshold reached
        }

        // Chunks below the threshold leave no cooldown mark and no counters changed.
        if (matchCount < minItemsHere) return;

        // 2) Trigger info
        debug("Chunk cleanup triggered: " + world.getName() + " [" + chunk.getX() + "," + chunk.getZ() + "], eligible=" + matchCount +
                ", threshold=" + minItemsHere + ", cap=" + maxRemoveHere);

        // Trigger notification (only for chunks that qualify by threshold)
        if (notifyAdminsHere) {
            notifyAdmins(msg("chunk-cleanup.triggered", Map.of(
                    "world", world.getName(),
                    "chunk_x", String.valueOf(chunk.getX()),
                    "chunk_z", String.valueOf(chunk.getZ())
            )));
        }

        // Remove now (cap)
        int removed = 0;
        // The second pass removes items in entity order up to the cap. Eligibility is checked
        // again, so items that died since the first pass are skipped.
        for (Entity entity : entities) {
            if (!(entity instanceof Item item)) continue;
            if (!isItemEligible(item)) continue;

            item.remove();
            removed++;
            if (removed >= maxRemoveHere) break;
        }

        // Nothing was removed, so the statistics and the cooldown stay unchanged.
        if (removed <= 0) return;

        // Stats (only if we actually removed something)
        chunkCleansTriggered++;
        chunkLastRunAtMillis = System.currentTimeMillis();
        chunkItemsRemovedLast = removed;
        chunkItemsRemovedTotal += removed;

        // 3) Cleanup result
        debug("Chunk cleanup removed=" + removed + " in " + world.getName() + " [" + chunk.getX() + "," + chunk.getZ() + "]");

        // Cooldown marker
        String key = new ChunkRef(world.getUID(), chunk.getX(), chunk.getZ()).key();
        // The cooldown is stamped only when something was removed, so a chunk below the threshold
        // may be queued again on its next load.
        lastCleanedAtMillis.put(key, System.currentTimeMillis());

        // Completed notification
        if (notifyAdminsHere) {
            notifyAdmins(msg("chunk-cleanup.removed", Map.of(
                    "amount", String.valueOf(removed),
                    "world", world.getName()
            )));
        }
    }
    // =========================================================

    // ================= FILTER HELPERS =================
    private boolean isItemEligible(Item item) {

        // Cheap checks run first; the protection check reads item metadata and several config
        // values.
        if (item == null || item.isDead()) return false;
        if (materialBlacklist.contains(item.getItemStack().getType())) return false;
        if (isProtectedDroppedItem(item)) return false;

        if (minAgeSeconds > 0) {
            int age = item.getTicksLived();
            // Age is compared in ticks: with minAgeSeconds 30, an item must have lived 600 ticks.
            if (age < minAgeSeconds * 20) return false;
        }

        return true;
    }

    private boolean isProtectedDroppedItem(Item item) {

        // Config is read on each call, so protection changes take effect without the reload step
        // that the cached fields need.
        if (!getConfig().getBoolean("item-protection.enabled", true)) return false;
        if (item == null || item.getItemStack() == null) return false;

        ItemStack stack = item.getItemStack();
        if (!stack.hasItemMeta()) return false;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;

        if (getConfig().getBoolean("item-protection.protect-named-items", true)
                && meta.hasDisplayName()) return true;

        if (getConfig().getBoolean("item-protection.protect-lore-items", true)
                && meta.hasLore()) return true;

        //noinspection deprecation
        if (getConfig().getBoolean("item-protection.protect-custom-model-data", true)
                && meta.hasCustomModelData()) return true;

        // Any key in the item's persistent data container protects it, whatever plugin wrote the
        // key.
        if (getConfig().getBoolean("item-protection.protect-persistent-data-items", true)
                && !meta.getPersistentDataContainer().getKeys().isEmpty()) return true;

        // Unlike the other protections, this one defaults to false.
        if (getConfig().getBoolean("item-protection.protect-enchanted-items", false)
                && meta.hasEnchants()) return true;

        return false;
    }
    // =========================================================

    private boolean isWorldAllowed(String worldName) {
        // Matches the world name lower-cased against the lower-cased list.
        return worldMode.equals("ALL") || worldList.contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Sends the no-permission message itself, so callers only need to return.
     */
    private boolean hasAdmin(CommandSender sender) {
        if (sender.hasPermission("cleardrops.admin")) return true;
        sender.sendMessage(msg("errors.noPermission"));
        return false;
    }

    // ================= DEBUG THROTTLE HELPERS =================
    /**
     * Returns true if we should log a "queued" event for this key at {@code now},
     * based on a per-key throttle window. Always records {@code now} as the key's latest timestamp.
     *
     * @param key     unique key (e.g., chunk key or queue-size marker)
     * @param now     current timestamp in ms
     * @param throttleMs minimum interval between logs for the key
     * @return true if log is allowed now
     */
    private boolean shouldLogQueued(String key, long now, long throttleMs) {
        // put() records now even when the log is suppressed. A key that keeps arriving less than
        // throttleMs apart therefore stays silent until it pauses for a full window.
        // Entries a full window old act like missing ones, so they are dropped to keep the map small.
        lastDebugQueuedAtMillis.values().removeIf(at -> now - at >= throttleMs);
        Long last = lastDebugQueuedAtMillis.put(key, now);
        return last == null || (now - last) >= throttleMs;
    }
    /**
     * Returns true if we should log a "scan" event for this key at {@code now},
     * based on a per-key throttle window. Records the timestamp if allowed.
     *
     * @param key     unique key (world + chunk coords)
     * @param now     current timestamp in ms
     * @param throttleMs minimum interval between logs for the key
     * @return true if log is allowed now
     */
    private boolean shouldLogScan(String key, long now, long throttleMs) {
        // Unlike shouldLogQueued, the time is recorded only when a log is allowed, so a key seen
        // continuously still logs once per window.
        lastDebugScanAtMillis.values().removeIf(at -> now - at >= throttleMs);
        Long last = lastDebugScanAtMillis.get(key);
        if (last != null && (now - last) < throttleMs) return false;
        lastDebugScanAtMillis.put(key, now);
        return true;
    }

    // ================= STATUS =================
    private void sendStatus(CommandSender sender) {

        // Read once, so the status line shows one TPS value.
        double tps = Bukkit.getTPS()[0];

        sender.sendMessage("§8§m----------------------------");
        sender.sendMessage("§aClearDropsPlus §7Status");
        sender.sendMessage("§7Next clear in: §f" + formatTime(timeLeft));
        sender.sendMessage("§7World mode: §f" + worldMode);
        sender.sendMessage("§7TPS: §f" + String.format(Locale.US, "%.1f", tps)
                + " §8/ §7Min required: §f" + minTps);
        sender.sendMessage("§7Currently clearing: " + formatBoolYesNo(clearing.get()));

        sender.sendMessage("§7Chunk cleanup: " + formatBoolEnabled(chunkCleanupEnabled));
        sender.sendMessage("§7Entity cleanup: " + formatBoolEnabled(this.getConfig().getBoolean("entity-cleanup.enabled", false)));
        sender.sendMessage("§7Chunk queue: §f" + chunkQueue.size() + " §8(peak: §f" + chunkQueueHighWatermark + "§8)");
        sender.sendMessage("§8§m----------------------------");
    }
    // =========================================================

    // ================= COMMANDS =================
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {

        // No arguments shows the help, the same as an unknown subcommand.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively.
        switch (args[0].toLowerCase(Locale.ROOT)) {

            case "help" -> sendHelp(sender);

            case "info" -> {
                if (!hasAdmin(sender)) return true;
                sendInfo(sender);
            }

            case "clear" -> {
                if (!hasAdmin(sender)) return true;
                runClear(sender);
            }

            // Needs no permission; it reads the countdown only.
            case "next" -> sender.sendMessage(msg("commands.next", Map.of("time", formatTime(timeLeft))));

            case "reload" -> {
                if (!hasAdmin(sender)) return true;
                // Reloading resets the countdown, the chunk queue and the update state before the
                // new check starts.
                reloadAll();
                if (updateCheckerEnabled) {
                    checkForUpdates();
                }
                sender.sendMessage(msg("commands.reloaded"));
                sender.sendMessage(msg("commands.reload-note"));
            }

            case "status" -> {
                if (!hasAdmin(sender)) return true;
                sendStatus(sender);
            }

            case "stats" -> {
                if (!hasAdmin(sender)) return true;
                sendStats(sender);
            }

            case "cleanhere" -> {
                if (!hasAdmin(sender)) return true;

                // Needs a player, because the target chunk comes from the sender's location.
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(msg("commands.cleanhere-player-only"));
                    return true;
                }

                Chunk chunk = p.getLocation().getChunk();
                World world = chunk.getWorld();

                if (!isWorldAllowed(world.getName())) {
                    sender.sendMessage(msg("commands.world-not-allowed"));
                    return true;
                }

                // Uses the same per-world cap and TPS scaling as the automatic path, but no
                // min-items threshold and no cooldown.
                int maxRemoveBase = Math.max(1, wcInt(world, "max-remove-per-chunk", chunkCleanupMaxRemovePerChunk));
                int maxRemoveHere = scaled(maxRemoveBase, Bukkit.getTPS()[0]);

                // This is zero only when dynamic limits are on and TPS is below their floor.
                if (maxRemoveHere <= 0) {
                    sender.sendMessage(msg("chunk-cleanup.skipped-low-tps", Map.of(
                            "tps", String.format(Locale.US, "%.1f", Bukkit.getTPS()[0]),
                            "min_tps", String.valueOf(minTps)
                    )));
                    return true;
                }

                int removed = cleanChunkNow(chunk, maxRemoveHere);

                // A removal counts as a clean, but the cooldown map is not touched here.
                if (removed > 0) {
                    chunkCleansTriggered++;
                    chunkLastRunAtMillis = System.currentTimeMillis();
                }

                // The last value is overwritten even when nothing was removed, so /cd stats can
                // show 0 as the last chunk result.
                chunkItemsRemovedLast = removed;
                chunkItemsRemovedTotal += removed;

                sender.sendMessage(msg("commands.cleanhere-done", Map.of(
                        "amount", String.valueOf(removed),
                        "chunk_x", String.valueOf(chunk.getX()),
                        "chunk_z", String.valueOf(chunk.getZ())
                )));
            }

            case "entityscan" -> {
                if (!hasAdmin(sender)) return true;
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(msg("commands.entityscan-player-only"));
                    return true;
                }

                if (entityCleanupService == null) {
                    sender.sendMessage(msg("commands.entity-service-not-ready"));
                    return true;
                }

                Chunk chunk = p.getLocation().getChunk();
                // Sends the entity service's report for the sender's chunk one line per message.
                for (String line : entityCleanupService.buildChunkScanReport(chunk)) {
                    sender.sendMessage(line);
                }
            }

            case "entityclear" -> {
                if (!hasAdmin(sender)) return true;
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(msg("commands.entityclear-player-only"));
                    return true;
                }

                if (entityCleanupService == null) {
                    sender.sendMessage(msg("commands.entity-service-not-ready"));
                    return true;
                }

                Chunk chunk = p.getLocation().getChunk();
                // Removal is handed to the entity service; this class keeps no statistics for it.
                int removed = entityCleanupService.cleanEntityChunkNow(chunk);
                sender.sendMessage(msg("commands.entityclear-done", Map.of(
                        "amount", String.valueOf(removed),
                        "chunk_x", String.valueOf(chunk.getX()),
                        "chunk_z", String.valueOf(chunk.getZ()),
                        "world", chunk.getWorld().getName()
                )));
            }

            case "debug" -> {
                if (!hasAdmin(sender)) return true;

                if (args.length < 2) {
                    sender.sendMessage(msg("commands.debug-usage"));
                    return true;
                }

                // Both options set the override, so config debug.enabled no longer applies
                // afterwards.
                switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "start" -> {
                        debugRuntimeOverride = true;
                        debugRuntimeEnabled = true;
                        sender.sendMessage(msg("commands.debug-enabled"));
                    }
                    case "stop" -> {
                        debugRuntimeOverride = true;
                        debugRuntimeEnabled = false;
                        sender.sendMessage(msg("commands.debug-disabled"));
                    }
                    default -> sender.sendMessage(msg("commands.debug-usage"));
                }
            }

            default -> sendHelp(sender);
        }

        // Always true, so Bukkit never prints the command's usage text; unknown input shows the
        // help instead.
        return true;
    }
    // =========================================================

    // ================= TAB COMPLETE =================
    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args) {

        // Guards against this completer being attached to a command other than cleardrops.
        if (!command.getName().equalsIgnoreCase("cleardrops")) {
            return Collections.emptyList();
        }

        List<String> completions = new ArrayList<>();

        // ===== /cd <subcommand> =====
        if (args.length == 1) {

            List<String> base = new ArrayList<>();
            base.add("help");
            base.add("next");

            // Admin subcommands are offered only to players with the admin permission, matching
            // what sendHelp lists.
            if (sender.hasPermission("cleardrops.admin")) {
                base.add("clear");
                base.add("status");
                base.add("stats");
                base.add("info");
                base.add("cleanhere");
                base.add("entityscan");
                base.add("entityclear");
                base.add("debug");
                base.add("reload");
            }

            String input = args[0].toLowerCase(Locale.ROOT);

            // Keeps the entries that start with the typed text: "st" offers status and stats.
            for (String entry : base) {
                if (entry.toLowerCase(Locale.ROOT).startsWith(input)) {
                    completions.add(entry);
                }
            }

            return completions;
        }

        // ===== /cd debug <start|stop> =====
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {

            if (!sender.hasPermission("cleardrops.admin")) {
                return Collections.emptyList();
            }

            // The second argument is completed only after debug, and only for admins.
            List<String> debugArgs = Arrays.asList("start", "stop");
            String input = args[1].toLowerCase(Locale.ROOT);

            for (String entry : debugArgs) {
                if (entry.startsWith(input)) {
                    completions.add(entry);
                }
            }

            return completions;
        }

        return Collections.emptyList();
    }
    // =========================================================

    // ================= BROADCAST / NOTIFY HELPERS =========================
    /**
     * Broadcasts a configured message to online players and/or the console.
     *
     * @param msg      final (already colorized/prepared) message string
     * @param toPlayers whether to send to online players
     * @param toConsole whether to send to console
     */
    private void broadcastConfigured(String msg, boolean toPlayers, boolean toConsole) {

        // An empty or null message is never sent to players or the console.
        if (msg == null || msg.isEmpty()) return;

        if (toPlayers) {
            Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(msg));
        }

        if (toConsole) {
            Bukkit.getConsoleSender().sendMessage(msg);
        }
    }
    /**
     * Sends a message to all online admins (permission: {@code cleardrops.admin}).
     *
     * @param message final (already colorized/prepared) message string
     */
    private void notifyAdmins(String message) {
        if (message == null || message.isEmpty()) return;
        // Checks the permission on each online player at call time.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("cleardrops.admin")) {
                p.sendMessage(message);
            }
        }
    }
    // ===========================================================================

    // ================= CLICKABLE LINK =================
    private void sendClickableLink(Player player) {

        // The link text uses § codes, and clicking opens the plugin page through the chat click
        // event.
        TextComponent link = new TextComponent("§7Download: §b§nModrinth Page");

        link.setClickEvent(new ClickEvent(
                ClickEvent.Action.OPEN_URL,
                MODRINTH_PLUGIN_URL
        ));

        link.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("§7Open Modrinth plugin page").create()
        ));

        player.spigot().sendMessage(link);
    }
    // =========================================================

    // ================= STATS / INFO =================
    private void sendStats(CommandSender sender) {

        // Completed and started can differ when a sweep was stopped for low TPS or is still
        // running.
        sender.sendMessage("§8§m----------------------------");
        sender.sendMessage("§aClearDropsPlus §7Statistics");
        sender.sendMessage("§7Global clears: §f" + globalClearsCompleted + "§7/§f" + globalClearsStarted);
        sender.sendMessage("§7Global removed: §f" + globalItemsRemovedLast + " §8(last) §7/ §f" + globalItemsRemovedTotal + " §8(total)");
        sender.sendMessage("§7Global last run: §f" + formatWhen(globalLastRunAtMillis));
        sender.sendMessage("§7Global low-TPS skips: §f" + skippedLowTpsGlobal);
        sender.sendMessage("§8");
        sender.sendMessage("§7Chunk cleans: §f" + chunkCleansTriggered);
        sender.sendMessage("§7Chunk removed: §f" + chunkItemsRemovedLast + " §8(last) §7/ §f" + chunkItemsRemovedTotal + " §8(total)");
        sender.sendMessage("§7Chunk last run: §f" + formatWhen(chunkLastRunAtMillis));
        sender.sendMessage("§7Chunk low-TPS skips: §f" + skippedLowTpsChunkTotal + " §8(total) §7/ §f" + skippedLowTpsChunkNotified + " §8(notified)");
        sender.sendMessage("§8");
        sender.sendMessage("§7Queue size: §f" + chunkQueue.size());
        sender.sendMessage("§7Queue peak: §f" + chunkQueueHighWatermark);
        sender.sendMessage("§8§m----------------------------");
    }

    /**
     * Versions shown are those stored in the files after the version checks on the last reload.
     */
    private void sendInfo(CommandSender sender) {

        sender.sendMessage("§8§m----------------------------");
        sender.sendMessage("§aClearDropsPlus §7Information");
        sender.sendMessage("§7Plugin version: §f" + this.getDescription().getVersion());
        sender.sendMessage("§7Config version: §f" + getConfig().getInt("config-version", 0));
        // Reads from the loaded messages and blacklist objects, so it needs a completed reloadAll
        // first.
        sender.sendMessage("§7Messages version: §f" + messages.getInt("messages-version", 0));
        sender.sendMessage("§7Blacklist version: §f" + blacklist.getInt("blacklist-version", 0));
        sender.sendMessage("§7Chunk cleanup: " + formatBoolEnabled(chunkCleanupEnabled));
        sender.sendMessage("§7Entity cleanup: " + formatBoolEnabled(this.getConfig().getBoolean("entity-cleanup.enabled", false)));
        sender.sendMessage("§7Dynamic limits: " + formatBoolEnabled(this.getConfig().getBoolean("dynamic-limits.enabled", false)));
        sender.sendMessage("§7Debug: " + formatBoolEnabled(debugRuntimeOverride ? debugRuntimeEnabled : debugEnabled));
        sender.sendMessage("§8§m----------------------------");
    }

    /**
     * Help is shown without a permission check; admin lines are added only for holders of the
     * admin permission.
     */
    private void sendHelp(CommandSender sender) {

        sender.sendMessage("§8§m----------------------------");
        sender.sendMessage("§aClearDropsPlus §7Commands");
        sender.sendMessage("§7/cd next §8- §fTime until next clear");
        sender.sendMessage("§7/cd help §8- §fShow this help");

        if (sender.hasPermission("cleardrops.admin")) {
            sender.sendMessage("§7/cd clear §8- §fRun global clear");
            sender.sendMessage("§7/cd status §8- §fShow current status");
            sender.sendMessage("§7/cd stats §8- §fShow statistics");
            sender.sendMessage("§7/cd info §8- §fShow plugin information");
            sender.sendMessage("§7/cd cleanhere §8- §fClean current chunk");
            sender.sendMessage("§7/cd entityscan §8- §fScan entity groups in your current chunk");
            sender.sendMessage("§7/cd entityclear §8- §fClean entity overflow in your current chunk");
            sender.sendMessage("§7/cd debug <start|stop> §8- §fToggle debug");
            sender.sendMessage("§7/cd reload §8- §fReload config");
        }

        sender.sendMessage("§8§m----------------------------");
    }
    // =========================================================

    // ================= UTILS =================
    private String formatWhen(long millis) {
        // A value of 0 means never run. Otherwise the whole hours, minutes or seconds elapsed are
        // shown: 3700 seconds ago gives 61 minutes and prints 1h ago.
        if (millis <= 0) return "never";
        long sec = (System.currentTimeMillis() - millis) / 1000;
        if (sec < 60) return sec + "s ago";
        long min = sec / 60;
        if (min < 60) return min + "m ago";
        long h = min / 60;
        return h + "h ago";
    }

    /**
     * Returns a colorized message from messages.yml (merged with prefix).
     * Missing keys:
     * - Logs a warning once per key and returns the key itself (helps debugging config drift).
     *
     * @param key message key in messages.yml (e.g., "clear.started")
     * @return final message string (prefix + message, '&' converted to '§')
     */
    private String msg(String key) {
        // Delegates with an empty placeholder map.
        return msg(key, Map.of());
    }
    /**
     * Returns a colorized message from messages.yml (merged with prefix), with optional placeholders.
     * Missing keys:
     * - Logs a warning once per key and returns the key itself (helps debugging config drift).
     *
     * @param key message key in messages.yml (e.g., "clear.started")
     * @param placeholders values replacing {@code {name}} tokens in the message
     * @return final message string (prefix + message, '&' converted to '§')
     */
    private String msg(String key, Map<String, String> placeholders) {

        // The prefix is looked up on every call, so an edited prefix takes effect after the next
        // reload.
        String prefix = messages.getString("prefix", "");
        String text = messages.getString(key);

        if (text == null) {
            if (missingMessageKeysLogged.add(key)) {
                getLogger().warning("Missing message key in messages.yml: " + key);
            }
            // The raw key becomes the text, so it still gets the prefix and its placeholders still
            // get replaced.
            text = key;
        }

        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Each {name} token is replaced literally: with time=2m 5s, "Clear in {time}" becomes
            // "Clear in 2m 5s". Tokens without a value stay as they are.
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }

        // Asking for the prefix key itself returns it once, not prefixed twice.
        if ("prefix".equalsIgnoreCase(key)) {
            return text.replace("&", "§");
        }

        // & is converted after the placeholders are filled, so an & inside a value, such as a
        // world name, also becomes §.
        return (prefix + text).replace("&", "§");
    }

    private String formatTime(int seconds) {
        // Negative input shows as 0s; 125 becomes 2m 5s and 45 stays 45s.
        if (seconds < 0) seconds = 0;
        if (seconds < 60) return seconds + "s";
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
    // =========================================================

    // ================= WORLD-SETTINGS HELPERS =================
    /**
     * Builds the config path for per-world chunk cleanup settings.
     *
     * @param world target world
     * @param key   setting key under {@code world-settings.<world>.chunk-cleanup.<key>}
     * @return full config path
     */
    private String wsPath(World world, String key) {
        // For a world named nether and key min-items, the path is
        // world-settings.nether.chunk-cleanup.min-items.
        return "world-settings." + world.getName() + ".chunk-cleanup." + key;
    }
    /** Reads a boolean from {@code world-settings.<world>.chunk-cleanup.<key>} with fallback. */
    private boolean wcBool(World world, String key, boolean fallback) {
        String p = wsPath(world, key);
        // contains is tested instead of using getBoolean with a default, so an explicit per-world
        // false still overrides a true global value.
        return getConfig().contains(p) ? getConfig().getBoolean(p) : fallback;
    }
    /** Reads an int from {@code world-settings.<world>.chunk-cleanup.<key>} with fallback. */
    private int wcInt(World world, String key, int fallback) {
        String p = wsPath(world, key);
        // Likewise, an explicit per-world 0 overrides the global value, and callers then apply
        // their own clamps.
        return getConfig().contains(p) ? getConfig().getInt(p) : fallback;
    }
    // =========================================================

    // ================= TPS-AWARE SCALING =================
    /**
     * Scales a "cap/limit" value based on current TPS (dynamic-limits).
     * - If disabled: returns base.
     * - If tps < dynamic-limits.min-tps (default: safety min TPS): returns 0 (caller should treat as skip).
     * - If tps >= fullTps: returns base.
     * - Otherwise linearly scales between minScale..1.0.
     */
    private int scaled(int base, double tps) {
        // Config is read on every call, so dynamic-limit settings apply without a reload.
        if (!getConfig().getBoolean("dynamic-limits.enabled", false)) return base;

        double full = getConfig().getDouble("dynamic-limits.full-tps", 19.0);
        double min = getConfig().getDouble("dynamic-limits.min-tps", minTps);
        double minScale = getConfig().getDouble("dynamic-limits.min-scale", 0.25);

        // When full-tps is not above the floor, every TPS value returns either 0 or base before
        // the division below.
        if (tps < min) return 0;
        if (tps >= full) return base;

        // Example with floor 16, full 19, minScale 0.25, base 200 and TPS 17.5: ratio 0.5, scale
        // 0.625, result 125.
        double ratio = (tps - min) / (full - min);
        double scale = minScale + ratio * (1.0 - minScale);

        // Inside the scaling band the result never drops below 1, so a base of 1 is kept.
        return Math.max(1, (int) Math.floor(base * scale));
    }
    // =========================================================

    // ================= IMMEDIATE CHUNK CLEAN (COMMAND) =================
    /**
     * Removes up to {@code maxRemove} eligible dropped items from the chunk immediately.
     * No TPS checks here (command is explicit user/admin action).
     */
    private int cleanChunkNow(Chunk chunk, int maxRemove) {
        // Same removal loop as the second pass in scanAndMaybeCleanChunk, without the threshold,
        // cooldown or notices; it returns the number removed, which never exceeds maxRemove.
        int removed = 0;

        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item item)) continue;
            if (!isItemEligible(item)) continue;

            item.remove();
            removed++;

            if (removed >= maxRemove) break;
        }

        return removed;
    }
    // =========================================================
}
