// Stand-in for Paper's scheduler: tasks run on the server's main thread, by tick; asynchronous tasks on their own thread.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    private volatile long currentTick;
    private final List<Task> tasks = new ArrayList<>();
    /** Tasks scheduled since the last tick, from any thread. */
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();

    static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        added.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, 0, 0);
        Thread thread = new Thread(() -> run(handle), "Async task of " + plugin.getDescription().getName());
        thread.setDaemon(true);
        thread.start();
        return handle;
    }

    /** Runs the tasks that are due on the next tick. */
    void tick() {
        currentTick++;
        for (Task task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            run(task);
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                // A one-shot task that has run is marked cancelled here, so isCancelled() then
                // gives true in this stub; in Bukkit, a finished task that was never cancelled
                // still reports false.
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
        added.forEach(task -> task.cancelled |= task.plugin == plugin);
    }

    private static void run(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            Logger.getLogger("").log(Level.WARNING, "A task of " + task.plugin.getDescription().getName() + " threw", ex);
        }
    }
}
