package net.dorroria.ccps.tasks.progress;

/**
 * Internal events for things like an upload task being finished or started or created or failed.
 * 
 */
public interface ProgressTaskEvents {
	/**
	 * Finished and failed tasks remain listed for a while before removal.
	 */
	public void taskStarted(ProgressTask progressTask);

	public void taskUpdated(ProgressTask progressTask);

	public void taskFinished(ProgressTask progressTask);

	public void taskFailed(ProgressTask progressTask);
}
