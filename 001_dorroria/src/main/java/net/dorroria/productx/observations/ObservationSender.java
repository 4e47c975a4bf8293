/*
 * Buffers observations submitted by scripts and uploads them whenever a flush runs. addObservation
 * decides whether an observation is shared, either because it carries multipart data or from the
 * result of the "RetrieveSharingTargets" script function, fills in a missing sensor location, and
 * appends an ObservationWrapper to a list that is locked by synchronizing on the list itself.
 * flush notifies listeners, takes a snapshot of that list, and splits it. Plain observations are
 * grouped by sharing-target list, with one JSON post per group to the current path. Multipart
 * observations are posted one at a time to the media endpoint. A RepeatingTask created by
 * scheduleRepeating calls flush periodically, and the background methods adjust that task, so they
 * rely on scheduleRepeating having run first.
 */
package net.dorroria.productx.observations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.ContainsMultipartData;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.observations.Observation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffer and send observations. Observations that are not sent are placed in a buffer and sent on the next timer pulse.
 */

public class ObservationSender
    implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Pending wrappers stay here until a send reports success or removeAllPendingObservation
     * clears them; every add and remove synchronizes on this list.
     */
    private List<ObservationWrapper> bufferedObservations;
    private Set<ObservationSenderListener> listeners;
    private static ObservationSender instance;
    /**
     * Endpoint for batched plain observations; flush(String) overwrites it, so later flushes keep
     * using the new path.
     */
    private String path = "/wes/px/obs";
    private ProgressTaskManager progressTaskManager = null;
    /**
     * When false, sendObservations posts nothing, so plain observations stay buffered while
     * multipart ones are still sent.
     */
    private boolean broadcastingObservations = true;
    /**
     * Returned by the repeating task's runInBackground override; toggled by the two background
     * scheduling methods.
     */
    private boolean runInBackground = false;

    private RepeatingTask repeatingTask = null;
    /**
     * Period saved by scheduleRepeating so unscheduleFromBackground can restore it.
     */
    private long forgroundInterval;

    /**
     * Lazily creates the single instance on first call and returns the same object afterwards.
     */
    @ScriptCallable
    public static ObservationSender getInstance() {
        if (instance == null) {
            instance = new ObservationSender();
        }
        return instance;
    }

    private ObservationSender() {
        bufferedObservations = new ArrayList<ObservationWrapper>();
        listeners = new HashSet();
    }

    @ScriptCallable
    public boolean isBroadcastingObservations() {
        return broadcastingObservations;
    }

    @ScriptCallable
    public void setBroadcastingObservations(boolean broadcastingObservations) {
        this.broadcastingObservations = broadcastingObservations;
    }

    public void addListener(ObservationSenderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ObservationSenderListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null observation is ignored. A non-null one is buffered only if it is shared globally or
     * has a non-empty target list; otherwise it is dropped without notice. For example, if the
     * script returns Boolean false, or returns a type other than Boolean or ArrayList, nothing is
     * buffered. If it returns a list holding "teamA", the wrapper is buffered with that list.
     */
    public void addObservation(Observation observation, String successCallbackFunction, Object[] successFunctionArgs) {
        if (observation != null) {
            boolean shareGlobally = false;
            ArrayList<String> sharingTargetsList = null;
            // Multipart observations are always treated as global and skip the script function.
            if (observation instanceof ContainsMultipartData) {
                shareGlobally = true;
            } else {
                Object sharingTargets = Functions.callFunction("RetrieveSharingTargets");
                if (sharingTargets != null) {
                    if (sharingTargets instanceof Boolean) {
                        shareGlobally = (Boolean) sharingTargets;
                    } else if (sharingTargets instanceof ArrayList) {
                        sharingTargetsList = (ArrayList) sharingTargets;
                    }
                }
            }
            // Globally shared plain observations are buffered with a null target list, which later
            // groups them together in one batch.
            if (shareGlobally || (sharingTargetsList != null && sharingTargetsList.size() > 0)) {
                // An existing sensor location is kept; a new Point is built with longitude before
                // latitude.
                if (observation.getSensorLocation() == null) {
                    Location location = LocatorFactory.getLocator().getBestKnownLocation();
                    if (location != null) {
                        observation.setSensorLocation(new Point(null, location.getLongitude(), location.getLatitude()));
                    }
                }

                synchronized (bufferedObservations) {
                    bufferedObservations.add(new ObservationWrapper(observation, sharingTargetsList, successCallbackFunction, successFunctionArgs));
                }
            }
        }
    }

    /**
     * The path set here persists for every later flush, including those run by the repeating task.
     */
    public void flush(String path) {
        this.path = path;
        flush();
    }

    public void flush() {

        // Listeners are told a flush started even when the buffer is empty; finishFlush always
        // follows, after both send steps.
        for (ObservationSenderListener listener : listeners) {
            listener.startFlush();
        }

        if (bufferedObservations.size() > 0) {
            try {
                List<ObservationWrapper> toSend = new ArrayList<ObservationWrapper>();
                List<ObservationWrapper> multipartObs = new ArrayList<ObservationWrapper>();

                // The snapshot is taken under the lock, so addObservation can keep appending
                // during the network calls; new entries wait for the next flush.
                synchronized (bufferedObservations) {
                    for (ObservationWrapper observationWrapper : bufferedObservations) {
                        Observation observation = observationWrapper.getObservation();
                        if (observation != null && observation instanceof ContainsMultipartData) {
                            multipartObs.add(observationWrapper);
                        } else {
                            toSend.add(observationWrapper);
                        }
                    }
                }
                // Plain observations are sent before multipart ones. A JSONException from asJSON
                // while building batches escapes sendObservations, lands in the catch below, and
                // skips the multipart step for this pass.
                sendObservations(toSend);
                sendMultipartObservations(multipartObs);

            } catch (JSONException e) {
                LOG.warn(ObservationSender.class, "Failed to flush buffered observations", e);
            }
        }

        for (ObservationSenderListener listener : listeners) {
            listener.finishFlush();
        }
    }

    /**
     * Each multipart observation gets its own progress task and post, so one failure does not stop
     * the rest.
     */
    private void sendMultipartObservations(List<ObservationWrapper> multipartObs) {
        ProgressTask progressTask = null;
        for (ObservationWrapper multipartOb : multipartObs) {
            if (progressTaskManager != null) {
                progressTask = new ProgressTask(I18N.getString("uploading_media"), true, ProgressTask.TaskType.UPLOAD);
                progressTaskManager.taskStarted(progressTask);
            }
            try {
                // The observation itself supplies the multipart body; the JSON string argument is
                // null and the path is fixed rather than taken from the path field.
                boolean success = JsonHelper.postJsonString(null, BasicCredentials.HARDCODED_HOST, "/wes/px/media", (ContainsMultipartData) multipartOb.getObservation());
                // The success callback and the buffer removal both sit inside this check, so they
                // run only when a ProgressTaskManager has been set.
                if (progressTaskManager != null) {
                    if (success) {
                        multipartOb.success();

                        progressTaskManager.taskFinished(progressTask);
                        synchronized (bufferedObservations) {
                            bufferedObservations.remove(multipartOb);
                        }

                    } else {
                        progressTaskManager.taskFailed(progressTask);
                    }
                }

            } catch (Exception e) {
                LOG.warn(ObservationSender.class, "Failed to send multipart observation", e);
                if (progressTaskManager != null) {
                    progressTaskManager.taskFailed(progressTask);
                }

            }

        }
    }

    /**
     * Groups plain observations by their target list. HashMap keys use List equality, so for
     * targets null, ["a"] and null, two posts go out: one holding two observations and one holding
     * one.
     */
    private void sendObservations(List<ObservationWrapper> toSend) throws JSONException {
        ProgressTask progressTask = null;
        if (isBroadcastingObservations()) {
            HashMap<List<String>, JSONArray> batchedObservationsMap = new HashMap<List<String>, JSONArray>();
            for (ObservationWrapper observationWrapper : toSend) {
                Observation observation = observationWrapper.getObservation();
                if (!batchedObservationsMap.containsKey(observationWrapper.getSharingTargetsList())) {
                    batchedObservationsMap.put(observationWrapper.getSharingTargetsList(), new JSONArray());
                }
                batchedObservationsMap.get(observationWrapper.getSharingTargetsList()).put(observation.asJSON());
            }
            // One progress task covers all batch posts of this flush.
            if (progressTaskManager != null) {
                progressTask = new ProgressTask(I18N.getString("uploading_observations"), true, ProgressTask.TaskType.UPLOAD);
                progressTaskManager.taskStarted(progressTask);
            }
            try {
                Set<List<String>> keys = batchedObservationsMap.keySet();
                boolean success = true;
                for (List<String> key : keys) {
                    JSONObject jsonObject = new JSONObject();
                    // Each post body is an object with a "sharing" array holding the group's
                    // targets and a "batch" array of observation JSON.
                    JSONArray sharingTarget = new JSONArray(key);
                    jsonObject.put("sharing", sharingTarget);
                    jsonObject.put("batch", batchedObservationsMap.get(key));
                    // The post runs before the && with success, so every group is still posted
                    // after an earlier failure. Any single failure marks the whole pass as failed,
                    // so all of toSend stays buffered, including groups that were delivered.
                    success = JsonHelper.postJsonString(jsonObject.toString(), BasicCredentials.HARDCODED_HOST, path, null) && success;
                }
                // Callbacks and removal only happen in this branch, which needs a
                // ProgressTaskManager.
                if (progressTaskManager != null) {
                    if (success) {
                        for (ObservationWrapper ow : toSend) {
                            ow.success();
                        }
                        progressTaskManager.taskFinished(progressTask);
                        synchronized (bufferedObservations) {
                            bufferedObservations.removeAll(toSend);
                        }
                    } else {
                        progressTaskManager.taskFailed(progressTask);
                    }
                }


            } catch (Exception e) {
                LOG.warn(ObservationSender.class, "Failed to send batched observations", e);
                if (progressTaskManager != null) {
                    progressTaskManager.taskFailed(progressTask);
                }

            }
        }
    }

    @ScriptCallable
    public void submitObservation(Observation observation) {
        submitObservation(observation, null, null);
    }

    @ScriptCallable
    public void submitObservation(Observation observation, String successCallbackFunction, Object[] successFunctionArgs) {
        addObservation(observation, successCallbackFunction, successFunctionArgs);
    }

    /**
     * Discards pending observations without running their success callbacks.
     */
    @ScriptCallable
    public void removeAllPendingObservation() {
        synchronized (bufferedObservations) {
            bufferedObservations.clear();
        }
    }

    /**
     * When a task exists, the flush goes through it; otherwise flush runs synchronously on the
     * caller's thread.
     */
    @ScriptCallable
    public void flushImmediately() {
        if (repeatingTask != null) {
            repeatingTask.executeNow();
        } else {
            flush();
        }
    }

    /**
     * The task object is kept, so a later scheduleRepeating reuses it instead of creating a new
     * one.
     */
    @ScriptCallable
    public void unschedule() {
        if (repeatingTask != null) {
            repeatingTask.attemptSuspend();
        }
    }

    /**
     * The first call creates the task. Later calls with a different interval change its period and
     * suspend it, and every call hands the task to TaskBoss again.
     */
    @ScriptCallable
    public void scheduleRepeating(Integer interval) {
        forgroundInterval = interval;
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("ObservationSender", forgroundInterval) {
                @Override
                public void executeTask() {
                    ObservationSender.this.flush();
                }

                @Override
                public void clear() {
                    // Clearing the task also drops every flush listener registered on the sender.
                    ObservationSender.this.listeners.clear();
                    super.clear();
                }

                @Override
                public boolean runInBackground() {
                    return ObservationSender.this.runInBackground;
                }
            };
        } else if (repeatingTask.getPeriod() != interval) {
            repeatingTask.setPeriod(interval);
            repeatingTask.attemptSuspend();
        }

        TaskBoss.getInstance().addTask(repeatingTask);
    }


    /**
     * Uses the existing repeatingTask, so scheduleRepeating must have been called before this.
     */
    @ScriptCallable
    public void scheduleRepeatingInBackground(Integer interval) {
        repeatingTask.setPeriod(interval);
        runInBackground = true;
    }

    /**
     * Restores the period saved by the last scheduleRepeating and turns background running off.
     */
    @ScriptCallable
    public void unscheduleFromBackground() {
        repeatingTask.setPeriod(forgroundInterval);
        runInBackground = false;
    }

    @ScriptCallable
    public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
        this.progressTaskManager = progressTaskManager;
    }

    /**
     * startFlush and finishFlush bracket each flush call, whether or not anything was sent.
     */
    public interface ObservationSenderListener {
        void startFlush();

        void finishFlush();
    }
}
