/*
 * Runs map jobs on four daemon worker threads. Jobs with the same key are chained so each starts
 * only after the previous one ends. TAILS holds the last job per key, and each job removes itself
 * when it finishes. awaitIdle blocks until every tail present at the moment of the call has
 * finished.
 */
package com.garbemex.maps3d.map3d;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class Map3DJobs {
   
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4,
            task -> {
                Thread thread = new Thread(task, "3D Map snapshot worker");
                thread.setDaemon(true);
                return thread;
            });
    private static final java.util.Map<Object, CompletableFuture<?>> TAILS = new HashMap<>();

    static void awaitIdle() {
        CompletableFuture<?>[] pending;
        synchronized (Map3DJobs.class) {
            pending = TAILS.values().toArray(CompletableFuture[]::new);
        }
        // Errors are turned into null so the join never throws. Jobs submitted after the snapshot
        // are not waited for.
        CompletableFuture.allOf(pending).handle((value, error) -> null).join();
    }

    // Jobs sharing a key run one after another, in submission order.
    static synchronized <T> CompletableFuture<T> submit(Object key, Supplier<T> task) {
        CompletableFuture<?> previous = TAILS.getOrDefault(key, CompletableFuture.completedFuture(null));
        // handle replaces a failure of the previous job with null, so the next job still runs.
        CompletableFuture<T> next = previous.handle((result, error) -> null)
                .thenApplyAsync(ignored -> task.get(), WORKERS);
        TAILS.put(key, next);
        // Two-argument remove drops the key only while this job is still the tail, so a newer job
        // chained behind it stays recorded.
        next.whenComplete((result, error) -> {
            synchronized (Map3DJobs.class) {
                TAILS.remove(key, next);
            }
        });
        return next;
    }
}
