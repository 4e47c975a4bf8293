package net.dorroria.ccps.tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * A implementation of a repeating {@link Task}. See {@link RepeatingTask#run(long, long)}.
 * 
 */
public abstract class RepeatingTask extends Task {

	private static final Logger LOG = LoggerFactory.getLogger();
	private long period;
	private ScheduledFuture<?> scheduleFeature;
	private ScheduledExecutorService scheduler;

	public RepeatingTask(String id, long period) {
		super(id);
		this.period = period;
	}

	/**
	 * The scheduler is shut down before restarting, so run() builds a fresh single-thread
	 * scheduler that uses the new period.
	 */
	public void setPeriod(long period) {
		this.period = period;
		clear();
		run();
	}

	public long getPeriod() {
		return period;
	}

	public void executeNow() {
		run(0, getPeriod());
	}

	@Override
	public void run() {
		// The first execution waits one full period; executeNow() is the zero-delay variant.
		run(getPeriod(), getPeriod());
	}

	/**
	 * Starts this repeating task with the given period and initial delay. Specify values less than
	 * zero for both the initial delay and timer period to stop the timer. An initial delay of zero will trigger this task immediately.
	 * A period of zero or less runs the task only once.
	 * 
	 * @param initialDelay The delay before this task runs for the first time in milliseconds.
	 * @param period The delay between runs in milliseconds.
	 */
	public void run(long initialDelay, long period) {
		synchronized (this) {
			if (scheduleFeature != null) {
				// cancel(false) lets an execution already in progress finish and only drops later
				// runs.
				scheduleFeature.cancel(false);
			}
			if (initialDelay < 0 && period < 0) {
				clear();
			} else {
				LOG.debug(RepeatingTask.class, "Running " + getId() + " (Period: " + period + ")");
				if (scheduler == null) {
					scheduler = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Repeating Task: " + getId()));
				}
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// With scheduleWithFixedDelay, an exception escaping the runnable stops
						// all later runs, so failures are caught and logged here to keep the task
						// repeating.
						try {
							executeTask();
						} catch (Exception e) {
							LOG.errorShowAlert(RepeatingTask.class, "RepeatingTask failed to run a task: ", e);
						}
					}
				};

				if (period <= 0) {
					// This is a one-shot run, and a negative delay is treated as zero, so run(-5,
					// 0) runs once immediately.
					scheduleFeature = scheduler.schedule(runnable, initialDelay < 0 ? 0 : initialDelay, TimeUnit.MILLISECONDS);
				} else {
					// The next run starts period ms after the previous one ends, so a slow
					// executeTask() never overlaps itself.
					scheduleFeature = scheduler.scheduleWithFixedDelay(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	@Override
	public void suspend() {
		// Only the pending run is dropped; the scheduler is kept, so a later run() reuses its
		// thread.
		if (scheduleFeature != null) {
			scheduleFeature.cancel(false);
			scheduleFeature = null;
		}
	}

	@Override
	public void clear() {
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}
	}

	/**
	 * Implement this method with specific behaviour for your repeating task.
	 */
	public abstract void executeTask();
}
