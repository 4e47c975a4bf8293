package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskEvents;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

/**
 * An abstract representation of the panel used to show the progress of tasks.
 * The panel registers itself with its {@link ProgressTaskManager}.
 *
 */
public abstract class ProgressPanel extends Panel implements ProgressTaskEvents {
	/**
	 * The {@link ProgressTaskManager} that reports tasks to this panel.
	 */
	protected ProgressTaskManager progressTaskManager;
	/**
	 * Text to show when there are no existing progress tasks.
	 */
	protected String emptyText;
	
	/**
	 * Sets the text to show when there are no progress tasks.
	 */
	public void setEmptyProgressText(String emptyText) {
		this.emptyText = emptyText;
	}

	/**
	 * Sets the manager used by this panel.
	 */
	public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
		// The panel and the manager are linked both ways, and the manager is told about this panel
		// only after the field is set. A null manager is stored and then fails with a
		// NullPointerException on the next line.
		this.progressTaskManager = progressTaskManager;
		progressTaskManager.setProgressPanel(this);
	}
	
	/**
	 * Indicates that the given task is no longer in existence, and should be removed from the
	 * progress indicator.
	 */
	public abstract void taskDeleted(ProgressTask task);
}
