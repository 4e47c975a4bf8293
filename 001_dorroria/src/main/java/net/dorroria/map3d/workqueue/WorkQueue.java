package net.dorroria.map3d.workqueue;

import net.dorroria.map3d.resources.Cancellable;

/**
 * A queue for blocks of work.
 *
 * A call to addWorkToQueue will return a Cancellable object that can be used to
 * cancel the work later, if desired. The work may run immediately (on another
 * thread), or it may be delayed. If the work has already completed or been
 * cancelled, the methods will still return normally.
 */
public interface WorkQueue {

    /**
     * Process-wide holders for the two queues. Both are null until their setter is called.
     */
    class Factory {

        private static WorkQueue foregroundInstance = null;
        private static WorkQueue backgroundInstance = null;

        public static WorkQueue getBackgroundWorkQueue() {
            // Falls back to the foreground queue, so background work still has somewhere to go
            // when only the foreground queue is configured.
            return backgroundInstance != null ? backgroundInstance : foregroundInstance;
        }

        public static WorkQueue getForegroundWorkQueue() {
            return foregroundInstance;
        }

        public static void setForegroundWorkQueueImpl(final WorkQueue workQueue) {
            foregroundInstance = workQueue;
        }

        public static void setBackgroundWorkQueueImpl(final WorkQueue workQueue) {
            backgroundInstance = workQueue;
        }
    }

    Cancellable addWorkToQueue(Worker worker);

}
