/*
 * Runs a Runnable once after a delay on its own single-thread scheduled executor, one per
 * operation id, held in a static map. Scheduling an id that already has an entry first shuts down
 * and removes that executor, then creates and registers a new one. After the Runnable returns, the
 * task removes and shuts down the executor registered under its id.
 */
package net.dorroria.ccps.script.function;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;

public class DeferredOperation {
	//===========================================================================================================================
	//      data
	//===========================================================================================================================

	private static HashMap<String, ScheduledExecutorService> deferredOpeations = new HashMap<String, ScheduledExecutorService>();


	//===========================================================================================================================
	//      methods
	//===========================================================================================================================

	public synchronized static void runDeferredOperation(final String operationId, long delayMs, final Runnable runnable) {
		if (deferredOpeations.containsKey(operationId)) {
			ScheduledExecutorService funcTimer = deferredOpeations.remove(operationId);
			funcTimer.shutdown();
		}

		ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Deferred Operation: " + operationId));
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runnable.run();
				ScheduledExecutorService theTimer = deferredOpeations.remove(operationId);
				// Shutting down after the run lets the pool's single thread end, so a finished
				// operation leaves behind neither a map entry nor a live executor.
				theTimer.shutdown();
				theTimer = null;
			}
		};
		timer.schedule(timerTask, delayMs, TimeUnit.MILLISECONDS);
		deferredOpeations.put(operationId, timer);
	}
}
