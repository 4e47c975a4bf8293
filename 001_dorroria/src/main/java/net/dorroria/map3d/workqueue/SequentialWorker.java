package net.dorroria.map3d.workqueue;

/**
 * A work item that needs to run sequentially with other work in the queue.
 * <p>The items are <em>added</em> to the queue sequentially, but that order may
 * not be obeyed later. If a background thread is running work items, for example,
 * a higher-priority item could be added to the queue before currently-executing
 * jobs finish. A WorkQueue <strong>should</strong> try to obey the order of
 * SequentialWork items if it can.</p>
 */
public interface SequentialWorker extends Worker {

    /**
     * ThrottledWorkQueue passes this string to its interleaved queue when the worker is offered.
     */
    String getGroup();

}
