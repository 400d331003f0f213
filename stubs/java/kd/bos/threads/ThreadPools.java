package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in of the platform: runs tasks on daemon threads. awaitAll lets the host wait for every
 * task started with executeOnce.
 */
public final class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(ThreadPools::daemon);
    private static final List<Future<?>> STARTED = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    }

    public static void executeOnce(String name, Runnable task) {
        STARTED.add(ONCE.submit(task));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, ThreadPools::daemon));
    }

    public static void awaitAll() throws InterruptedException, ExecutionException {
        for (Future<?> future : STARTED) {
            future.get();
            STARTED.remove(future);
        }
    }
}
