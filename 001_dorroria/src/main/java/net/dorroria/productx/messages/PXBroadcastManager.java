/*
 * Keeps process-wide static state for broadcast announcements. checkMessages fetches from the
 * server off the UI thread, drops those already marked read, sorts the rest oldest first, stores
 * them as the unread list and pops up the announcements screen. Scripts then page through the list
 * with getMessageCount and fetchMessage, starting from the "MessageIndex" global. While
 * showingMessages is set, further checks do nothing until clearMessages runs. confirmRead posts to
 * the server and resets everything. scheduleRepeating makes checkMessages run on a timer.
 */
package net.dorroria.productx.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

import org.json.JSONArray;
import org.json.JSONObject;

public class PXBroadcastManager implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * This is null until a check finds messages, and null again after clearMessages. fetchMessage
     * and getMessageCount need it non-null.
     */
    private static List<Message> unreadMessages = null;
    /**
     * Holds the messages marked read since the last confirmRead. Every fetch filters against it by
     * messageId.
     */
    private static List<Message> readMessages = new ArrayList<Message>();
    private static boolean showingMessages = false;

    @ScriptCallable
    public static void checkMessages() {
        // retrieve new messages directly, or if we're on the UI thread, 
        // pass control to a new thread and return immediately
        // so the UI isn't blocked waiting for the network.
        if (!showingMessages) {
            // On the UI thread, the method starts a new thread that calls itself again. That call
            // is off the UI thread and so takes this branch.
            if (!ThreadDispatcher.isOnUiThread()) {
                final List<Message> msgList = getNewMessages();
                if ((msgList != null) && !msgList.isEmpty()) {
                    // Sorts ascending by dateEntered, so the oldest message comes first. A message
                    // with no timestamp carries its parse time and so sorts late.
                    Collections.sort(msgList, new Comparator<Message>() {
                        @Override
                        public int compare(Message o1, Message o2) {
                            return o1.getDateEntered().compareTo(o2.getDateEntered());
                        }
                    });
                    unreadMessages = msgList;
                    // The flag is set before the popup, so repeating checks return at the guard
                    // until clearMessages resets it.
                    showingMessages = true;
                    // The screen starts at index 0, the oldest unread message.
                    Global.put("MessageIndex", 0);
                    Display.popupScreen("AnnouncementsScreen");
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkMessages();
                    }
                }).start();
            }

        }
    }

    @ScriptCallable
    public static Message fetchMessage(int index) {
        // The index must be from 0 to getMessageCount() - 1. Otherwise List.get throws
        // IndexOutOfBoundsException.
        return unreadMessages.get(index);
    }

    @ScriptCallable
    public static int getMessageCount() {
        return unreadMessages.size();
    }

    @ScriptCallable
    public static void clearMessages() {
        unreadMessages = null;
        showingMessages = false;
	}

    @ScriptCallable
    public static List<Message> getNewMessages() {
        // Always returns a list, never null. The list is empty when offline, when the server gives
        // null, or when an error happens before any message is added.
        List<Message> messageList = new ArrayList<Message>();
        try {
            if (NetworkStatus.getInstance().isOnline()) {
                // The same host and path are posted to by confirmRead.
                JSONArray messagesJsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/bcm");
                if (messagesJsonArray != null) {
                    for (int i = 0; i < messagesJsonArray.length(); i++) {
                        JSONObject messageJsonObject = messagesJsonArray.getJSONObject(i);
                        Message message = new Message();
                        // If a later element fails to parse, the catch below logs it, and the
                        // messages added so far are returned without the read filter.
                        message.buildFromJSON(messageJsonObject);
                        messageList.add(message);
                    }
                    // removeAll uses Message.equals, so any fetched message whose messageId was
                    // passed to readMessage is dropped.
                    messageList.removeAll(readMessages);
                }
            }
        } catch (Exception e) {
            LOG.errorShowAlert(PXBroadcastManager.class, "Error in getNewMessages", e);
        }
        return messageList;
    }

    @ScriptCallable
    public static void readMessage(Message msg) {
        // remember msg as read so it is filtered out of new messages
        readMessages.add(msg);
    }

    @ScriptCallable
    public static void confirmRead() {
        // put in thread so we don't block the UI
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Posts an empty body, then clears the unread state and the read list. After this,
				// later fetches are not filtered, so the server's reply decides what shows again.
				JsonHelper.postJsonString("", BasicCredentials.HARDCODED_HOST, "/wes/px/bcm", null);
				clearMessages();
				readMessages.clear();
			}
		}).start();
    }
    private static RepeatingTask repeatingTask = null;

    @ScriptCallable
    public static void scheduleRepeating(Integer interval) {
        // The first call creates the task with the given interval. Later calls reuse the same task
        // object.
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("Broadcast Message Checker",  interval) {
                @Override
                public void executeTask() {
                    checkMessages();
                }

                @Override
                public void clear() {
                    super.clear();
                }
                @Override
                public boolean runInBackground() {
                    return false;
                }
            };
        } else {
            // When the interval changes, the period is updated and the task is removed, then added
            // back below. With an unchanged interval, the same task is simply passed to addTask
            // again.
            if (repeatingTask.getPeriod() != interval) {
                repeatingTask.setPeriod(interval);
                TaskBoss.getInstance().removeTask(repeatingTask);
            }
        }
        TaskBoss.getInstance().addTask(repeatingTask);
    }
}
