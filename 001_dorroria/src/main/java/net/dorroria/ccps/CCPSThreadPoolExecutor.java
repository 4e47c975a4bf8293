package net.dorroria.ccps;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size thread pool whose threads are created by a CCPSThreadFactory.
 * 
 */
public class CCPSThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Construct a thread pool using the specified parameters
	 * 
	 * @param threadName identifies this instance
	 * @param poolSize the number of threads in the pool
	 * @param keepAliveTime the amount of time for thread to remain free before recycling
	 * @param unit the time unit for the time specified by keepAliveTime
	 * @param workQueue the queue to be used for storing pending Runnable jobs
	 */
	public CCPSThreadPoolExecutor(String threadName, int poolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		// Core and maximum are both poolSize, so the pool never grows. keepAliveTime therefore has
		// no effect unless core threads are allowed to time out. A poolSize below 1 throws
		// IllegalArgumentException.
		super(poolSize, poolSize, keepAliveTime, unit, workQueue, new CCPSThreadFactory(threadName));
	}
	
}
