/*
 * Base for named jobs that are started and paused through attemptRun and attemptSuspend, which
 * keep a running flag so that run or suspend is invoked only on a real change of state. Subclasses
 * supply the run, suspend, clear and background behaviour, and identity rests on the id alone.
 */
package net.dorroria.ccps.tasks;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public abstract class Task {

	private static final Logger LOG = LoggerFactory.getLogger();
	private String id;
	private boolean running = false;

	public Task(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Both attempt methods are synchronized on the task, so two threads calling attemptRun at once
	 * invoke run at most once until a suspend.
	 */
	public synchronized boolean attemptRun() {
		if (!running) {
			run();
			running = true;
			LOG.debug(TaskBoss.class, "Started " + getId() + ".");
			return true;
		} else {
			LOG.debug(TaskBoss.class, "Already Started " + getId() + ".");
			return false;
		}
	}

	public synchronized boolean attemptSuspend() {
		if (running) {
			suspend();
			running = false;
			LOG.debug(TaskBoss.class, "Suspended " + getId() + ". ");
			return true;
		} else {
			LOG.debug(TaskBoss.class, "Already Suspended " + getId() + ". ");
			return false;
		}
	}

	public abstract void run();

	public abstract void suspend();

	public abstract void clear();

	public abstract boolean runInBackground();

	@Override
	public boolean equals(Object o) {
		// Two tasks with the same id are equal whatever their subclass.
		if (o instanceof Task) {
			return id.equals(((Task) o).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
