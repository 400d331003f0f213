package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in of the platform: a named pool of threads.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
