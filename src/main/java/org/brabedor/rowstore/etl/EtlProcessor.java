package org.brabedor.rowstore.etl;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.brabedor.rowstore.store.Dataset;
import org.brabedor.rowstore.store.RowStore;

/**
 * Runs the ETL work of datasets on at most maxEtlProcesses threads, one task of a dataset at a
 * time.
 */
public class EtlProcessor {

    private final int maxEtlProcesses;
    private final ExecutorService executor;
    private final Map<UUID, ReentrantLock> datasetLocks = new ConcurrentHashMap<>();

    /** Calls accepted but not started yet. */
    private final Set<CompletableFuture<?>> waiting = ConcurrentHashMap.newKeySet();

    public EtlProcessor(RowStore rowStore) {
        this.maxEtlProcesses = rowStore.getConfig().getMaxEtlProcesses();
        this.executor = Executors.newFixedThreadPool(maxEtlProcesses, Thread.ofPlatform().name("etl-", 1).daemon().factory());
    }

    public int getMaxEtlProcesses() {
        return maxEtlProcesses;
    }

    /**
     * Runs the task on a thread of the processor, never beside another task of the same dataset.
     *
     * @throws java.util.concurrent.RejectedExecutionException if the processor is shut down
     */
    public <T> CompletableFuture<T> callExclusively(Dataset dataset, Callable<T> task) {
        var result = new CompletableFuture<T>();
        waiting.add(result);
        try {
            executor.execute(() -> {
                // Removed by either this thread or shutdown, which cancels the call instead.
                if (!waiting.remove(result)) {
                    return;
                }
                var lock = datasetLocks.computeIfAbsent(dataset.getId(), id -> new ReentrantLock());
                lock.lock();
                try {
                    result.complete(task.call());
                } catch (Throwable e) {
                    result.completeExceptionally(e);
                } finally {
                    lock.unlock();
                }
            });
        } catch (RuntimeException e) {
            waiting.remove(result);
            throw e;
        }
        return result;
    }

    /** Rejects later calls and cancels the calls not started yet; running calls finish. */
    public void shutdown() {
        executor.shutdown();
        for (var call : waiting) {
            if (waiting.remove(call)) {
                call.cancel(false);
            }
        }
    }
}
