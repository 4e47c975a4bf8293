package net.dorroria.ccps.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.cache.AbstractPurgingCache;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * The TaskBoss is used to control the various instances of {@link Task}. Add and remove tasks via the add/removeTask methods. Suspend all tasks (in case
 * you no longer need tasks running) with the {@link TaskBoss#finishAndSuspendTasks()}. You can resume all suspended tasks via
 * {@link TaskBoss#resumeTasks()}.
 * 
 */
public class TaskBoss {

	private static final Logger LOG = LoggerFactory.getLogger();
	private Map<String, Task> tasks = Collections.synchronizedMap(new HashMap<String, Task>());

	private static TaskBoss instance;

	private TaskBoss() {
	}

	public static TaskBoss getInstance() {
		if (instance == null) {
			instance = new TaskBoss();
		}
		return instance;
	}

	/**
	 * If the id is already registered, the stored task is kept, but the instance passed in is
	 * still started.
	 */
	public void addTask(Task task) {
		if (!tasks.containsKey(task.getId())) {
			tasks.put(task.getId(), task);
		}
		task.attemptRun();
	}

	public void removeTask(Task task) {
		if (task != null) {
			// Suspending first resets the running flag; clear() alone would leave it true.
			task.attemptSuspend();
			task.clear();
			tasks.remove(task.getId());
		}
	}

	public void finishAndSuspendTasks() {
		finishAndSuspendTasks(true);
	}

	private void finishAndSuspendTasks(boolean checkBackground) {
		synchronized (tasks) {
			for (Task task : tasks.values()) {
				// Background tasks keep running and keep their running flag, so resumeTasks()
				// skips them.
				if (checkBackground && task.runInBackground()) {
					LOG.debug(TaskBoss.class, "Letting " + task.getId() + " run in the background.");
				} else {
					task.attemptSuspend();
				}

				// Purge tasks are flagged background whether or not they were suspended;
				// resumeTasks() clears the flag.
				if (task instanceof AbstractPurgingCache.PurgeTask) {
					AbstractPurgingCache.PurgeTask pTask = (AbstractPurgingCache.PurgeTask) task;
					pTask.setBackground(true);
				}
			}
		}
	}

	public void finishAndClearTasks() {
		// Passing false suspends every task, background ones included, before each is cleared.
		finishAndSuspendTasks(false);

		synchronized (tasks) {
			for (Task task : tasks.values()) {
				task.clear();
			}
		}
		tasks.clear();
	}

	public void resumeTasks() {
		synchronized (tasks) {
			for (Task task : tasks.values()) {
				if (task instanceof AbstractPurgingCache.PurgeTask) {
					AbstractPurgingCache.PurgeTask pTask = (AbstractPurgingCache.PurgeTask) task;
					pTask.setBackground(false);
				}

				task.attemptRun();
			}
		}
	}
}
