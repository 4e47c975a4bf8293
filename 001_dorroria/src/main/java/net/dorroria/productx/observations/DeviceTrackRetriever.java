/*
 * Downloads track points for devices on a pool with two core threads. Each non-empty result goes
 * to the DeviceTrackUpdated script function together with its settings id. A request is dropped
 * while an equal job is still listed in executingJobs. One progress task covers a burst of jobs:
 * the first job to start opens it. A job that finishes or fails when no other job remains listed
 * closes it as finished or failed. Progress is reported only after setProgresTaskManager has
 * supplied a manager.
 */
package net.dorroria.productx.observations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

import org.json.JSONArray;

public class DeviceTrackRetriever {
	
	private static DeviceTrackRetriever instance;
	private CCPSThreadPoolExecutor executor;
	/**
	 * Jobs that have been submitted and have not yet finished or failed. Its lock covers the
	 * duplicate check and the add together.
	 */
	private List<DeviceTrackFetchJob> executingJobs;
	private ProgressTaskManager progressTaskManager;
	private ProgressTask task;
	/**
	 * True while a progress task is open, so later jobs reuse that task instead of starting
	 * another.
	 */
	private Boolean taskStarted = false;
	
	public static DeviceTrackRetriever getInstance() {
		if(instance == null) {
			instance = new DeviceTrackRetriever();
		}		
		return instance;
	}

	public void setProgresTaskManager(ProgressTaskManager progressTaskManager) {
		this.progressTaskManager = progressTaskManager;
	}
	
	public void fetchTrackInfo(String deviceUuid, int lastKnownSequenceId, Integer settingsId, String since) {
		DeviceTrackFetchJob job = new DeviceTrackFetchJob(deviceUuid, lastKnownSequenceId, settingsId, since);
		synchronized (executingJobs) {
			// Equality looks only at the device UUID and the last sequence id. A request that
			// differs only in settings id or since is therefore treated as already running.
			if(!executingJobs.contains(job)) {
				executor.execute(job);
				executingJobs.add(job);
			}
		}
	}
	
	private void jobFinished(final DeviceTrackFetchJob job) {
		synchronized (executingJobs) {
			executingJobs.remove(job);
		}
		synchronized (taskStarted) {
			// The list must be empty, so the progress task closes only with the last outstanding
			// job.
			if(progressTaskManager != null && task != null && executingJobs.size() == 0) {
				progressTaskManager.taskFinished(task);
				taskStarted = false;
			}
		}
	}

	private void jobFailed(final DeviceTrackFetchJob job) {
		synchronized (executingJobs) {
			executingJobs.remove(job);
		}
		synchronized (taskStarted) {
			if(progressTaskManager != null && task != null && executingJobs.size() == 0) {
				progressTaskManager.taskFailed(task);
				taskStarted = false;
			}
		}
	}
	
	private void jobStarted() {
		synchronized (taskStarted) {
			if(progressTaskManager != null && taskStarted == false) {
				task = new ProgressTask("Downloading Track Data", true, ProgressTask.TaskType.DOWNLOAD);
				progressTaskManager.taskStarted(task);
				taskStarted = true;
			}
		}
	}
	
	private DeviceTrackRetriever() {
		final int corePoolSize = 2;
		final long keepAliveTime = Long.MAX_VALUE;
		final TimeUnit unit = TimeUnit.NANOSECONDS;
		final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		executor = new CCPSThreadPoolExecutor("Device Track Retriever", corePoolSize, keepAliveTime, unit, workQueue);
		executingJobs = new ArrayList<DeviceTrackFetchJob>();
	}
	
	class DeviceTrackFetchJob implements Runnable {
		private Integer lastKnownSequenceId;
		private String deviceUuid;
		private Integer settingsId;
		private String since;
		
		public DeviceTrackFetchJob(String deviceUuid, Integer lastKnownSequenceId, Integer settingsId, String since) {
			this.deviceUuid = deviceUuid;
			this.lastKnownSequenceId = lastKnownSequenceId;
			this.settingsId = settingsId;
			this.since = since;
		}

		@Override
		public void run() {			
			jobStarted();
			
			try {
				// For example, since T and last sequence 42 give the filter {since:'T', lowSeq:42}
				// before URL encoding.
				final JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/devs/" + deviceUuid + "/track?filter=" + HTTPRequestHelper.urlEncode("{since:'" + since + "', lowSeq:" + lastKnownSequenceId + "}"));
				// An empty or missing array calls no script function but still counts as finished.
				if(jsonArray != null && jsonArray.length() > 0) {
					Functions.callFunction("DeviceTrackUpdated", settingsId, JSONConverter.convert(jsonArray));
				}						
			}
			catch(Exception e) {
				// Any exception marks the job failed and skips jobFinished. Both paths remove the
				// job, so the same request can be made again.
				jobFailed(this);
				return;
			}
			jobFinished(this);
		}
		
		public Integer getLastKnownSequenceId() {
			return lastKnownSequenceId;
		}

		public void setLastKnownSequenceId(Integer lastKnownSequenceId) {
			this.lastKnownSequenceId = lastKnownSequenceId;
		}

		public String getDeviceUuid() {
			return deviceUuid;
		}

		public void setDeviceUuid(String deviceUuid) {
			this.deviceUuid = deviceUuid;
		}
		
		@Override
		public boolean equals(Object object) {
			if(object instanceof DeviceTrackFetchJob) {
				final DeviceTrackFetchJob other = (DeviceTrackFetchJob) object;
				return other.getDeviceUuid().equals(deviceUuid) && other.getLastKnownSequenceId().equals(lastKnownSequenceId);
			}
			else {
				return false;
			}
		}
	}

}
