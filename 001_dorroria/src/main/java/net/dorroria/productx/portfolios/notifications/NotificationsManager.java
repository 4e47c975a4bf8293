/*
 * Polls a remote JSON endpoint on a repeating task and keeps the fetched notifications in a static
 * map keyed by message id, so script code can query, list or clear them. The first call to
 * scheduleRepeating creates the task, and later calls only change its period and register it
 * again. Each run stores only ids not already in the map. When any are new, it shows a toast,
 * reloads the inbox panel and starts the message button blinking. The map is shared by every
 * caller, and clearing it lets ids seen before count as new on the next fetch.
 */
package net.dorroria.productx.portfolios.notifications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager implements CCPSLoadable {

    /**
     * Static, so one map is shared by all instances and by the polling task; keys are messageId,
     * so each id is stored at most once and a later fetch never replaces its entry.
     */
    public static Map<Integer, WesNotification> notifications = new HashMap<>();

    private static RepeatingTask repeatingTask = null;

    @ScriptCallable
    public static void scheduleRepeating(final Integer interval) {
        // Only the first call builds the task; later calls reuse it and take the else branch, so
        // the interval reaches the constructor only once.
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("FetchNotificationsTask", interval) {

                @Override
                public boolean runInBackground() {
                    return false;
                }

                @Override
                public void executeTask() {
                    try {
                        JSONArray fetchedNotifications = JsonHelper
                                .getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/noti/wesclient");

                        // A null result ends this run without touching the map or the display.
                        if (fetchedNotifications == null) {
                            return;
                        }

                        int newNotifications = 0;

                        for (int i = 0; i < fetchedNotifications.length(); i++) {

                            JSONObject fetchedNotification = fetchedNotifications.getJSONObject(i);

                            Integer messageId = fetchedNotification.getInt("messageId");

                            // Ids already stored are skipped, so a notification returned again by
                            // a later poll is neither stored again nor counted as new.
                            if (notifications.get(messageId) == null) {
                                String priority = fetchedNotification.getString("priority");
                                String timestamp = fetchedNotification.getString("timestamp");
                                String subject = fetchedNotification.getString("subject");
                                String data = fetchedNotification.getString("data");

                                WesNotification notification = new WesNotification(messageId, priority, timestamp,
                                        subject, data);

                                notifications.put(messageId, notification);

                                newNotifications++;
                            }
                        }

                        if (newNotifications > 0) {
                            // Chooses the plural text key when more than one arrived: 3 new gives
                            // "3 " followed by the notifications_toast string, and 1 gives "1 "
                            // followed by the notification_toast string.
                            Display.toast(newNotifications + " " + (newNotifications > 1 ? I18N.getString("notifications_toast") : I18N.getString("notification_toast")), "");

                            Display.getComponent("InboxLinearPanel").reload();

                            Functions.callFunction("startMessageButtonBlinking");
                        }

                    } catch (JSONException | HttpClientException | IOException e) {
                        e.printStackTrace();
                    }


                }
            };

        } else {
            // On a repeat call the period is updated and the task is removed before the addTask
            // below adds it again with the new interval.
            repeatingTask.setPeriod(interval);
            TaskBoss.getInstance().removeTask(repeatingTask);
        }

        TaskBoss.getInstance().addTask(repeatingTask);
    }

    @ScriptCallable
    public void unschedule() {
        TaskBoss.getInstance().removeTask(repeatingTask);
    }

    @ScriptCallable
    public static boolean hasNotifications() {
        // True once any notification has been stored and not yet cleared.
        return notifications.size() > 0;
    }

    @ScriptCallable
    public static boolean hasNotification(final Integer messageId) {
        return notifications.get(messageId) != null;
    }

    @ScriptCallable
    public static List<Map<String, Object>> getNotifications() {
        // Builds a new list holding one map per stored notification, in the HashMap's iteration
        // order, which is unspecified.
        List<Map<String, Object>> notificationsMap = new ArrayList<>();

        for (WesNotification notification : notifications.values()) {
            notificationsMap.add(notification.getAsMap());
        }

        return notificationsMap;
    }

    @ScriptCallable
    public static WesNotification getNotification(final Integer messageId) {
        // Returns null for an id that has not been fetched or has been cleared.
        return notifications.get(messageId);
    }

    @ScriptCallable
    public static void clearNotifications() {
        notifications.clear();
    }
}
