/*
 * Holds the five fields of one fetched notification, which are set only by the constructor since
 * there are no setters, and exposes them to scripts one at a time or as a single map.
 */
package net.dorroria.productx.portfolios.notifications;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

public class WesNotification {

    private Integer messageId;

    private String priority;

    private String timestamp;

    private String subject;

    private String data;

    public WesNotification(final Integer messageId, final String priority, final String timestamp, final String subject,
            final String data) {
        this.messageId = messageId;
        this.priority = priority;
        this.timestamp = timestamp;
        this.subject = subject;
        this.data = data;
    }

    @ScriptCallable
    public Integer getMessageId() {
        return messageId;
    }

    @ScriptCallable
    public String getPriority() {
        return priority;
    }

    @ScriptCallable
    public String getTimestamp() {
        return timestamp;
    }

    @ScriptCallable
    public String getSubject() {
        return subject;
    }

    @ScriptCallable
    public String getData() {
        return data;
    }

    @ScriptCallable
    public Map<String, Object> getAsMap() {
        // A new map is built on every call, so callers can change it without affecting this
        // object; its keys match the JSON field names that NotificationsManager reads.
        HashMap<String, Object> map = new HashMap<>();

        map.put("messageId", messageId);
        map.put("priority", priority);
        map.put("timestamp", timestamp);
        map.put("subject", subject);
        map.put("data", data);

        return map;
    }
}
