package net.dorroria.map3d.workqueue.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * A WorkQueue implementation that maintains a pool of threads to run one or
 * more jobs. If more jobs than threads are submitted, the excess jobs are queued
 * for later execution.
 *
 * Individual Worker instances may run on the same underlying thread (the jobs
 * aren't necessarily run in parallel).
 *
 * The number of threads is given in the constructor.
 */
public class ThreadPoolWorkQueue implements WorkQueue {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolWorkQueue.class);

    private ExecutorService workPool;

    public ThreadPoolWorkQueue(final int numThreads) {
        // numThreads must be positive, or newFixedThreadPool throws IllegalArgumentException.
        // Threads are named ThreadPoolWorkQueue-1, -2 and so on, numbered across the pool's
        // lifetime.
        workPool = Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
            private AtomicInteger count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ThreadPoolWorkQueue-" + count.incrementAndGet());
            }
        });
    }

    @Override
    public Cancellable addWorkToQueue(final Worker worker) {
        final Future<?> f = workPool.submit(new Runnable() {
            @Override
            public void run() {
                // Failures are logged here because the Future is used only for cancelling. An
                // exception captured inside it would never be seen.
                try {
                    worker.performWork();
                } catch (Throwable t) {
                    LOG.error(t.getMessage(), t);
                }
            }
        });

        return new Cancellable(){
            @Override
            public void cancel() {
                // false means a job that is already running is left to finish. Only jobs that have
                // not started are prevented.
                f.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return f.isCancelled();
            }
        };
    }
}
