/*
 * Mutable record of one progress-panel entry. Scripts can change title, percent and indeterminate.
 * The task type, times and failed flag have setters that are not marked ScriptCallable. No field
 * is checked or derived from another: the owner of the task keeps them consistent.
 */
package net.dorroria.ccps.tasks.progress;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * One entry of the progress panel: a running, finished or failed upload, download or background
 * job. An end time of null means it is still running.
 */
public class ProgressTask implements CCPSLoadable {

    public enum TaskType {
        DOWNLOAD, UPLOAD, BACKGROUND
    }

    private String title;
    private TaskType taskType;
    /**
     * Stays 0 unless setStartTime is called, because neither constructor sets it.
     */
    private long startTime;
    private Long endTime;
    /**
     * Stored as given, with no clamping to 0–100. It is presumably ignored while indeterminate is
     * true, but nothing here enforces that.
     */
    private int percent;
    private boolean indeterminate;
    private boolean failed;

    public ProgressTask() {
    }

    public ProgressTask(String title, boolean indeterminate, TaskType taskType) {
        this.title = title;
        this.indeterminate = indeterminate;
        this.taskType = taskType;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Can be null when the no-argument constructor was used.
     */
    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    @ScriptCallable
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @ScriptCallable
    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    @ScriptCallable
    public int getPercent() {
        return percent;
    }

    @ScriptCallable
    public void setPercent(int percent) {
        this.percent = percent;
    }

    @ScriptCallable
    public boolean isIndeterminate() {
        return indeterminate;
    }

    @ScriptCallable
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    @ScriptCallable
    public boolean isFailed() {
        return failed;
    }

    /**
     * Independent of endTime: marking a task failed does not set its end time.
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
