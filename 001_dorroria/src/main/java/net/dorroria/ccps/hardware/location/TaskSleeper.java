package net.dorroria.ccps.hardware.location;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Duty-cycles a power-hungry task such as GPS polling. wakeNow runs onWake and, when both times are
 * set, puts the task back to sleep after maxLockTime ms if no good fix ended it earlier; sleepNow
 * runs onSleep and wakes it again after sleepTime ms. A sleep time of 0 keeps it awake.
 */
public class TaskSleeper {
    private static final Logger LOG = LoggerFactory.getLogger();

    private final Runnable onSleep;
    private final Runnable onWake;
    private final long sleepTime;
    private final long maxLockTime;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pending;
    private boolean shutdown;

    public TaskSleeper(final String name, Runnable onSleep, Runnable onWake, long sleepTime, long maxLockTime) {
        this.onSleep = onSleep;
        this.onWake = onWake;
        this.sleepTime = sleepTime;
        this.maxLockTime = maxLockTime;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void sleepNow() {
        if (shutdown) {
            return;
        }
        cancelPending();
        onSleep.run();
        if (sleepTime > 0) {
            pending = scheduler.schedule(() -> scheduled(this::wakeNow), sleepTime, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void wakeNow() {
        if (shutdown) {
            return;
        }
        cancelPending();
        onWake.run();
        if (sleepTime > 0 && maxLockTime > 0) {
            pending = scheduler.schedule(() -> scheduled(this::sleepNow), maxLockTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels any pending sleep or wake; later calls do nothing.
     */
    public synchronized void shutdown() {
        shutdown = true;
        cancelPending();
        scheduler.shutdownNow();
    }

    /**
     * The executor would keep a failure of a timed sleep or wake to itself, so it is logged here.
     */
    private void scheduled(Runnable change) {
        try {
            change.run();
        } catch (Throwable t) {
            LOG.error(TaskSleeper.class, "Scheduled sleep/wake failed", t);
        }
    }

    private void cancelPending() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
