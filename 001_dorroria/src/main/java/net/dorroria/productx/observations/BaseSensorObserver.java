/*
 * Runs a sensor in timed cycles and turns selected readings into observations for
 * ObservationSender. startObserving stores the thresholds and adds a task whose run starts the
 * sensor after 1 ms. Each reading passed to sensorValueRetrieved is recorded only when it differs
 * by at least minDistance from the last recorded value or maxTime ms have passed; the sensor is
 * then stopped and restarted after minTime ms. The background methods swap in other thresholds and
 * restart at once, and stopObservingInBackground restores the foreground ones.
 */
package net.dorroria.productx.observations;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.Task;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.observations.Observation;

public abstract class BaseSensorObserver implements CCPSLoadable {

	private boolean allowBackgroundOperation = false;
	/**
	 * The fg values keep the settings from startObserving so that stopObservingInBackground can
	 * restore them; the unprefixed fields are the ones in force.
	 */
	private float fgMinDistance;
	private long fgMinTime;
	private long fgPollingRate;
	private long fgMaxTime;
	private float minDistance;
	private long minTime;
	private long pollingRate;
	private long maxTime;
	/**
	 * Starts at 0, so the first reading's interval is the whole epoch time in ms and meets any
	 * maxTime smaller than that.
	 */
	private long lastRecordedTime;
	private SensorValue lastRecordedValue = null;
	private ScheduledExecutorService timer = null;
	@ScriptCallable
	public void startObserving(Double minDistance, Integer minTime, Integer pollingRate, Integer maxTime) {
		this.fgMinDistance = minDistance.floatValue();
		this.fgMinTime = minTime.longValue();
		this.fgPollingRate = pollingRate.longValue();
		this.fgMaxTime = maxTime.longValue();
		this.minDistance = fgMinDistance;
		this.minTime = fgMinTime;
		this.pollingRate = fgPollingRate;
		this.maxTime = fgMaxTime;
		TaskBoss.getInstance().addTask(new SensorObserverTask("SensorObserver (" + getSensorName() + ")"));
	}

	@ScriptCallable
	public void startObservingInBackground(Double minDistance, Integer minTime, Integer pollingRate, Integer maxTime) {
		setAllowBackgroundOperation(true);
		this.minDistance = minDistance.floatValue();
		this.minTime = minTime.intValue();
		this.pollingRate = pollingRate.longValue();
		this.maxTime = maxTime.intValue();
		stop();
		waitMinTimeThenStart(true);
	}
	
	@ScriptCallable
	public void stopObservingInBackground() {
		setAllowBackgroundOperation(false);
		minDistance = fgMinDistance;
		minTime = fgMinTime;
		pollingRate = fgPollingRate;
		maxTime = fgMaxTime;
		stop();
		waitMinTimeThenStart(true);
	}
	
	@ScriptCallable
	public void stopObserving() {
	}
	
	/**
	 * Replaces any pending start with a new single-thread scheduler that calls start after 1 ms,
	 * or after minTime when ignoreMinTime is false, and then shuts itself down.
	 */
	private void waitMinTimeThenStart(boolean ignoreMinTime) {
		cancelTimer();
		synchronized (this) {
			timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Sensor Waiting: " + getSensorName()));
			timer.schedule(new Runnable() {
				public void run() {
					start(pollingRate);
					cancelTimer();
				}
			}, ignoreMinTime ? 1 : minTime, TimeUnit.MILLISECONDS);
		}
	}
	
	private void cancelTimer() {
		synchronized (this) {
			if (timer != null) {
				timer.shutdown();
				timer = null;
			}
		}
	}
	
	public void sensorValueRetrieved(SensorValue sensorValue) {
		if (sensorValue == null) {
			return;
		}
		long timestamp = System.currentTimeMillis();
		long interval = timestamp - lastRecordedTime;
		// Example: with minDistance 2, maxTime 60000 and minTime 5000, a reading 1 away after 10 s
		// is dropped, while one 3 away is sent, after which the sensor is stopped and restarted 5
		// s later.
		if (sensorValue.distance(lastRecordedValue) >= minDistance || interval >= maxTime) {
			lastRecordedValue = sensorValue;
			lastRecordedTime = timestamp;
			Observation observation = createObservation(timestamp, sensorValue);
			ObservationSender.getInstance().addObservation(observation, null, null);
			stop();
			waitMinTimeThenStart(false);
		}
	}
	
	public void setAllowBackgroundOperation(Boolean allowBackgroundOperation) {
		this.allowBackgroundOperation = allowBackgroundOperation;
	}
	
	public abstract void start(long pollingRate);
	
	public abstract void stop();
	
	public abstract Observation createObservation(long timestamp, SensorValue sensorValue);
	
	public abstract String getSensorName();
	
	class SensorObserverTask extends Task {

		public SensorObserverTask(String id) {
			super(id);
		}

		@Override
		public void run() {
			waitMinTimeThenStart(true);
		}

		@Override
		public void suspend() {
			cancelTimer();
			stop();
		}

		@Override
		public void clear() {
			
		}
		
		@Override
		public boolean runInBackground() {
			return allowBackgroundOperation;
		}

	}

}
