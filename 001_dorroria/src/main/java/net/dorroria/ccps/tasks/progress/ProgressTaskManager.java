/*
 * Keeps one shared list of progress tasks and relays each lifecycle event to an optional progress
 * panel and an optional script callback. A started task gets its start time and joins the list;
 * finished and failed tasks get an end time and stay listed for a while before a scheduled job
 * drops them, whereas a cancelled task is dropped at once. The has queries scan the list under its
 * lock and count a task as active while its end time is null. The removal scheduler is created
 * lazily and shut down whenever the list becomes empty.
 */
package net.dorroria.ccps.tasks.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.ProgressPanel;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Meant to keep track of all the tasks that are running and messages that get passed around about them. The started, updated, finished,
 * failed and cancelled events of a {@link ProgressTask} are passed on to the progress panel and the tasks changed callback.
 * 
 * 
 */
public class ProgressTaskManager implements CCPSLoadable, ProgressTaskEvents {
	/**
	 * Finished tasks stay listed for 15 000 ms and failed ones for 60 000 ms, counted from when
	 * removeTaskWhenItsTime schedules them.
	 */
	protected static final long FINISHED_TASK_LIFETIME = 15 * 1000;
	protected static final long FAILED_TASK_LIFETIME = 60 * 1000;
	/**
	 * Iterating a synchronized list needs its lock held, which is why the has scans below wrap
	 * their loops in synchronized (progressTasks).
	 */
	private List<ProgressTask> progressTasks = Collections.synchronizedList(new ArrayList<ProgressTask>());
	private ProgressPanel progressPanel;
	private FunctionBasedCallback functionBasedCallback;

	private static final ProgressTaskManager INSTANCE = new ProgressTaskManager();

	/**
	 * Null until the first finished or failed task and again after the list empties;
	 * removeTaskWhenItsTime recreates it on demand.
	 */
	private ScheduledExecutorService taskRemoveTimer;

	@ScriptCallable
	public static ProgressTaskManager getInstance() {
		return INSTANCE;
	}

	private ProgressTaskManager() {
	}

	public void setProgressPanel(ProgressPanel progressPanel) {
		this.progressPanel = progressPanel;
	}

	@ScriptCallable
	public void setTasksChangedCallback(FunctionBasedCallback functionBasedCallback) {
		this.functionBasedCallback = functionBasedCallback;
	}

	public List<ProgressTask> getProgressTasks() {
		// Returns a fresh list, so callers can iterate or change it without touching the managed
		// one.
		List<ProgressTask> progressTasks = new ArrayList<ProgressTask>();
		synchronized (progressTasks) {
			progressTasks.addAll(this.progressTasks);
		}
		return progressTasks;
	}

	@ScriptCallable
	public Boolean hasUploadAndDownloadTasks() {
		// Both flags persist across iterations, so the result is true once an open download and an
		// open upload have each been seen, in any order; for [open UPLOAD, finished DOWNLOAD, open
		// DOWNLOAD] it returns true at the third element.
		boolean downloadFound = false;
		boolean uploadFound = false;

		synchronized (progressTasks) {
			for (ProgressTask progressTask : progressTasks) {
				if (progressTask.getTaskType().equals(ProgressTask.TaskType.DOWNLOAD) && progressTask.getEndTime() == null) {
					downloadFound = true;
				} else if (progressTask.getTaskType().equals(ProgressTask.TaskType.UPLOAD) && progressTask.getEndTime() == null) {
					uploadFound = true;
				}

				if (downloadFound && uploadFound) {
					return true;
				}
			}
		}

		return false;
	}

	@ScriptCallable
	public Boolean hasUploadTasks() {
		synchronized (progressTasks) {
			for (ProgressTask progressTask : progressTasks) {
				if (progressTask.getTaskType().equals(ProgressTask.TaskType.UPLOAD) && progressTask.getEndTime() == null) {
					return true;
				}
			}
		}

		return false;
	}

	@ScriptCallable
	public Boolean hasDownloadTasks() {
		synchronized (progressTasks) {
			for (ProgressTask progressTask : progressTasks) {
				if (progressTask.getTaskType().equals(ProgressTask.TaskType.DOWNLOAD) && progressTask.getEndTime() == null) {
					return true;
				}
			}
		}

		return false;
	}

	@ScriptCallable
	public Boolean hasFailedTasks() {
		synchronized (progressTasks) {
			for (ProgressTask progressTask : progressTasks) {
				// A failed task keeps its end time until its scheduled removal, so this stays true
				// for up to a minute after the last failure.
				if (progressTask.getEndTime() != null && progressTask.isFailed()) {
					return true;
				}
			}
		}

		return false;
	}

	@ScriptCallable
	public Boolean hasBackgroundTasks() {
		synchronized (progressTasks) {
			for (ProgressTask progressTask : progressTasks) {
				if (progressTask.getTaskType().equals(ProgressTask.TaskType.BACKGROUND) && progressTask.getEndTime() == null) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	@ScriptCallable
	public void taskStarted(ProgressTask progressTask) {
		if (progressTask != null) {
			// The start time is stamped here, so callers need not set it; the panel is told before
			// the task joins the list.
			progressTask.setStartTime(System.currentTimeMillis());
			if (progressPanel != null) {
				progressPanel.taskStarted(progressTask);
			}

			synchronized (progressTasks) {
				progressTasks.add(progressTask);
			}

			if (functionBasedCallback != null) {
				// Every event, not only completion, calls finished() on the callback as a generic
				// signal that the tasks changed.
				functionBasedCallback.finished();
			}
		}
	}

	@Override
	public void taskUpdated(ProgressTask progressTask) {
		if (progressTask != null) {
			if (progressPanel != null) {
				progressPanel.taskUpdated(progressTask);
			}

			if (functionBasedCallback != null) {
				functionBasedCallback.finished();
			}
		}
	}

	@Override
	@ScriptCallable
	public void taskFinished(ProgressTask progressTask) {
		if (progressTask != null) {
			progressTask.setEndTime(System.currentTimeMillis());
			if (progressPanel != null) {
				progressPanel.taskFinished(progressTask);
			}

			// A finished task is forced to a determinate 100 percent, after the panel has already
			// been notified.
			progressTask.setIndeterminate(false);
			progressTask.setPercent(100);

			removeTaskWhenItsTime(progressTask, false);

			if (functionBasedCallback != null) {
				functionBasedCallback.finished();
			}
		}
	}

	@Override
	public void taskFailed(ProgressTask progressTask) {
		if (progressTask != null) {
			progressTask.setFailed(true);
			progressTask.setEndTime(System.currentTimeMillis());
			if (progressPanel != null) {
				progressPanel.taskFailed(progressTask);
			}

			removeTaskWhenItsTime(progressTask, true);

			if (functionBasedCallback != null) {
				functionBasedCallback.finished();
			}
		}
	}

	public void taskCancelled(ProgressTask progressTask) {
		if (progressTask != null) {
			// Cancellation skips the lifetime delay: the panel deletes the task and it leaves the
			// list immediately.
			progressTask.setEndTime(System.currentTimeMillis());
			if (progressPanel != null) {
				progressPanel.taskDeleted(progressTask);
			}

			synchronized (progressTasks) {
				progressTasks.remove(progressTask);

				// When the last task leaves, the removal scheduler is shut down and cleared, so a
				// later finish or failure creates a new one.
				if (progressTasks.size() == 0 && taskRemoveTimer != null) {
					cleanupTimer();
				}
			}

			if (functionBasedCallback != null) {
				functionBasedCallback.finished();
			}
		}
	}

	/**
	 * Schedules one delayed removal per call with the failed or finished lifetime; a task failing
	 * at time t is deleted from the panel and list at about t + 60 000 ms.
	 */
	private void removeTaskWhenItsTime(final ProgressTask progressTask, boolean failed) {
		if (taskRemoveTimer == null) {
			taskRemoveTimer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Task Remove Timer"));
		}

		taskRemoveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (progressPanel != null) {
					progressPanel.taskDeleted(progressTask);
				}

				synchronized (progressTasks) {
					progressTasks.remove(progressTask);

					if (progressTasks.size() == 0 && taskRemoveTimer != null) {
						cleanupTimer();
					}
				}
			}
		}, failed ? FAILED_TASK_LIFETIME : FINISHED_TASK_LIFETIME, TimeUnit.MILLISECONDS);
	}

	private void cleanupTimer() {
		// Nulling the field after shutdown makes the next removeTaskWhenItsTime build a fresh
		// scheduler instead of scheduling on a closed one.
		taskRemoveTimer.shutdown();
		taskRemoveTimer = null;
	}
}
