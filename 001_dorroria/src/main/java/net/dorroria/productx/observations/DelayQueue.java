/*
 * Batches ids for a delayed callback while pausing a repeating task. add suspends the task, queues
 * the id and starts a one-shot timer unless one is already pending. When the timer fires, the
 * queued ids are drained and passed in one call. Then either another round starts for ids added in
 * the meantime, or the repeating task is rerun with its own period as both delay and interval.
 * Example: adding a and b within one delay gives one run with [a, b].
 */
package net.dorroria.productx.observations;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.tasks.RepeatingTask;

public class DelayQueue {

    private static final Logger LOG = LoggerFactory.getLogger();
    
    private List<String> queuedIds = new LinkedList<String>();
    private boolean cancelled;
    private ScheduledExecutorService deviceRetrieverDelay;

    public DelayQueue() {
	queuedIds = new LinkedList<String>();
    }
    
    public void add(String id, DelayQueueRunnable delayQueueRunnable, RepeatingTask repeatingTask, long delay, String name) {
	synchronized (queuedIds) {
	    repeatingTask.suspend();
	    queuedIds.add(id);
	    createDelayTimer(delayQueueRunnable, repeatingTask, delay, name);
	}
	
	synchronized (this) {
	    // A new add clears an earlier cancel, so the pending timer will still deliver.
	    cancelled = false;
	}
    }

    public void cancel() {
	synchronized (this) {
	    cancelled = true;
	}
    }
    private void createDelayTimer(final DelayQueueRunnable delayQueueRunnable,
	    								final RepeatingTask repeatingTask,
	    								final long delay,
	    								final String name) {
	    	    // Later adds made while a timer is pending only join the queue.
	    	    if (deviceRetrieverDelay == null) {
	    		deviceRetrieverDelay = Executors.newScheduledThreadPool(1, new CCPSThreadFactory(name));
	    		deviceRetrieverDelay.schedule(new TimerTask() {
				public void run() {
				    synchronized (this) {
					if (!cancelled) {
					    try {
						String[] ids = null;
						synchronized (queuedIds) {
						    ids = queuedIds.toArray(new String[queuedIds.size()]);
						    queuedIds.clear();
						}
						delayQueueRunnable.run(ids);
						synchronized (queuedIds) {
						    deviceRetrieverDelay.shutdown();
						    deviceRetrieverDelay = null;
						    if (queuedIds.size() > 0) {
							createDelayTimer(delayQueueRunnable, repeatingTask, delay, name);
						    } else {
							repeatingTask.run(repeatingTask.getPeriod(),repeatingTask.getPeriod());
						    }
						}
					    } catch (Exception e) {
						deviceRetrieverDelay.shutdown();
						deviceRetrieverDelay = null;
						LOG.warn(DelayQueue.class, "Error occured in DelayQueue: ", e);
					    }
					} else {
					    // When cancelled, the queued ids stay in the list and go out with the next
					    // delivery.
					    deviceRetrieverDelay.shutdown();
					    deviceRetrieverDelay = null;
					}
				    }
				}
	    		    }, delay, TimeUnit.MILLISECONDS);
	    	    }
	        }
    public interface DelayQueueRunnable {
	public void run(String[] ids);
    }
}
