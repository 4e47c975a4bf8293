/*
 * Keeps one repeating task that periodically calls the script function CheckShouldShowSyncButton,
 * and a static flag that scripts read and set to block reloads of the sync button. The first
 * scheduleRepeating call creates the task, and later calls reuse it.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public class DynamicSyncButtonChecker implements CCPSLoadable {

    private static RepeatingTask repeatingTask = null;

    private static Boolean blockReloads = false;

    @ScriptCallable
    public static void scheduleRepeating(Integer interval) {
        // A later call only updates the period and removes the task before the add below, so the
        // same task is not registered twice.
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("DynamicSyncButtonOverlayRefresher", interval) {

                @Override
                public boolean runInBackground() {
                    return false;
                }

                @Override
                public void executeTask() {
                    Functions.callFunction("CheckShouldShowSyncButton", null, true);
                }
            };
        } else {
            repeatingTask.setPeriod(interval);
            TaskBoss.getInstance().removeTask(repeatingTask);
        }

        TaskBoss.getInstance().addTask(repeatingTask);
    }

    @ScriptCallable
    public void unschedule() {
        TaskBoss.getInstance().removeTask(repeatingTask);
    }

    /**
     * Reports the inverse of the flag, so it returns true until blockReloads(true) is called.
     */
    @ScriptCallable
    public static boolean shouldReloadButton() {
        synchronized (blockReloads) {
            return !blockReloads;
        }
    }

    @ScriptCallable
    public static void blockReloads(boolean block) {
        synchronized (blockReloads) {
            blockReloads = block;
        }
    }

    @ScriptCallable
    public static void removeSyncButton() {
        Functions.callFunction("RemoveDynamicSyncButton", null, true);
    }

}
