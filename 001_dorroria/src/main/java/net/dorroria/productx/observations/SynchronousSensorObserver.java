/*
 * Polls a sensor on its own single-thread scheduled executor, passing each value from the abstract
 * getSensorValue to the inherited sensorValueRetrieved. start always stops any earlier executor
 * first, so only one polling thread runs per observer.
 */
package net.dorroria.productx.observations;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;

/**
 * Sensor observer that polls getSensorValue() at a fixed rate on its own thread.
 */
public abstract class SynchronousSensorObserver extends BaseSensorObserver {

    private ScheduledExecutorService timer = null;

    @Override
    public void start(long pollingRate) {
        // Stopping first means a repeated start swaps in a new schedule instead of adding a second
        // poller.
        stop();

        timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Synchronous Sensor Polling: " + getSensorName()));
        // The first capture runs at once, and each next one starts pollingRate milliseconds after
        // the previous one finishes, so slow reads stretch the cycle; the TimerTask is used only
        // as a Runnable.
        timer.scheduleWithFixedDelay(new TimerTask() {
            @Override
            public void run() {
                captureNow();
            }
        }, 0, pollingRate, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        if (timer != null) {
            // shutdown lets a capture in progress finish but schedules no further runs.
            timer.shutdown();
            timer = null;
        }
    }

    @ScriptCallable
    public void captureNow() {
        SensorValue sensorValue = getSensorValue();
        super.sensorValueRetrieved(sensorValue);
    }

    public abstract SensorValue getSensorValue();

}
