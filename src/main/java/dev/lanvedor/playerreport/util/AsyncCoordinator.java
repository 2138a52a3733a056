/*
 * Owns a fixed-size, bounded I/O thread pool built from config, plus a SchedulerAdapter, giving
 * one entry point both for off-thread work (supplyIo, runIo) and for main, global or entity-thread
 * work (runSync, runForEntity). The pool field is volatile and is swapped under lifecycleLock by
 * reloadFromConfig, which builds the new pool before shutting down the old one, so calls made
 * after the swap reach the new pool. close shuts down the current pool, and later submissions to
 * it go to the rejection handler, which throws.
 */
package dev.lanvedor.playerreport.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class AsyncCoordinator implements AutoCloseable {
    private final JavaPlugin plugin;
    private final SchedulerAdapter scheduler;
    private final Object lifecycleLock = new Object();
    private volatile ThreadPoolExecutor ioExecutor;

    public AsyncCoordinator(JavaPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = new SchedulerAdapter(plugin);
        this.ioExecutor = createExecutorFromConfig();
    }

    private ThreadPoolExecutor createExecutorFromConfig() {
        // The fallback thread count is the processor count clamped to 2..4, so 8 cores give 4 and
        // 1 core gives 2; a configured value below 1 is raised to 1.
        int coresFallback = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
        int configuredThreads = plugin.getConfig().getInt("async.io.threads", coresFallback);
        int threadCount = Math.max(1, configuredThreads);
        // The queue capacity has a floor of 32 and the keep-alive a floor of 10 seconds, whatever
        // the config says.
        int queueCapacity = Math.max(32, plugin.getConfig().getInt("async.io.queueCapacity", 512));
        long keepAliveSeconds = Math.max(10L, plugin.getConfig().getLong("async.io.keepAliveSeconds", 60L));

        final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(queueCapacity);
        final AtomicInteger counter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "PlayerReport-IO-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };

        // Called when the pool is shut down, or when every thread is busy and the queue is full; a
        // shut-down pool always throws, so no task runs after shutdown.
        RejectedExecutionHandler rejectionHandler = (task, executor) -> {
            if (executor.isShutdown()) {
                plugin.getLogger().warning("Rejected PlayerReport async task because the executor is shutting down.");
                throw new RejectedExecutionException("PlayerReport I/O executor is shutting down");
            }

            // On Folia this is always false, so a full queue never throws there and the task runs
            // on the submitting thread.
            boolean onMainThread = !SchedulerAdapter.isFolia() && isOnMainThread();
            String message = "PlayerReport I/O queue is full (capacity=" + queueCapacity
                    + "). Task was rejected to protect the main thread from blocking.";
            if (onMainThread) {
                plugin.getLogger().warning(message);
                throw new RejectedExecutionException(message);
            }

            // Caller-runs fallback: the submitting thread does the work itself, which slows the
            // producer instead of dropping the task, and a future from supplyIo or runIo completes
            // on that thread.
            plugin.getLogger().warning(message + " Executing on the current non-main thread as a controlled fallback.");
            task.run();
        };

        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threadCount,
                threadCount,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                queue,
                threadFactory,
                rejectionHandler
        );
        // Core and maximum sizes are equal and core threads never time out, so the keep-alive
        // value has no effect on this pool.
        executor.allowCoreThreadTimeOut(false);
        return executor;
    }

    private static boolean isOnMainThread() {
        try {
            // Any failure from Bukkit counts as off the main thread, which makes the rejection
            // handler run the task inline.
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void reloadFromConfig() {
        synchronized (lifecycleLock) {
            ThreadPoolExecutor previous = this.ioExecutor;
            // The new pool is installed before the old one is shut down, so new submissions go to
            // it while the old pool drains for up to 5 seconds under the lock.
            this.ioExecutor = createExecutorFromConfig();
            shutdownExecutor(previous, "reloaded");
        }
    }

    /**
     * Returns the pool current at call time; a reference held across a reload points at the old,
     * shut-down pool, and its submissions are rejected.
     */
    public Executor ioExecutor() {
        return ioExecutor;
    }

    public SchedulerAdapter scheduler() {
        return scheduler;
    }

    /**
     * An exception thrown by the supplier completes the future exceptionally, but a
     * RejectedExecutionException from the handler is thrown to the caller instead.
     */
    public <T> CompletableFuture<T> supplyIo(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, ioExecutor);
    }

    public CompletableFuture<Void> runIo(Runnable runnable) {
        return CompletableFuture.runAsync(runnable, ioExecutor);
    }

    public void runSync(Runnable runnable) {
        scheduler.runSync(runnable);
    }

    public void runForEntity(Entity entity, Runnable runnable) {
        scheduler.runForEntity(entity, runnable);
    }

    public void runLaterForEntity(Entity entity, Runnable runnable, long delayTicks) {
        scheduler.runLaterForEntity(entity, runnable, delayTicks);
    }

    @Override
    public void close() {
        synchronized (lifecycleLock) {
            shutdownExecutor(ioExecutor, "shut down");
        }
    }

    /**
     * Orderly shutdown first lets queued tasks finish, then running tasks are interrupted if they
     * take longer than 5 seconds.
     */
    private void shutdownExecutor(ThreadPoolExecutor executor, String reason) {
        if (executor == null) {
            return;
        }

        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("PlayerReport I/O executor did not terminate cleanly after it was " + reason + ". Forcing shutdown now.");
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller and still forces the shutdown.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }
}
