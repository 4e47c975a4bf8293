/*
 * Keeps a map from each topic to the script callbacks registered for it; subclasses read it
 * through getTopics and getSubscribers and drive delivery through startUp and shutdown.
 */
package net.dorroria.productx.subscriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public abstract class SubscriptionManager {

    private HashMap<String, List<FunctionBasedCallback>> subscriptions = new HashMap<String, List<FunctionBasedCallback>>();

    @ScriptCallable
    public void subscribe(String topic, FunctionBasedCallback callback) {
        if (!subscriptions.containsKey(topic)) {
            subscriptions.put(topic, new ArrayList<FunctionBasedCallback>());
        }

        // The same callback may be added twice to a topic, and it is then invoked twice per event.
        subscriptions.get(topic).add(callback);
    }

    @ScriptCallable
    public void unsubscribe(String topic, FunctionBasedCallback callback) {
        if (subscriptions.containsKey(topic)) {
            subscriptions.get(topic).remove(callback);
            // Dropping an emptied topic removes it from getTopics, so it no longer appears in the
            // poll request.
            if (subscriptions.get(topic).size() <= 0) {
                subscriptions.remove(topic);
            }
        }
    }

    @ScriptCallable
    public void removeSubscribersForTopic(String topic) {
        if (subscriptions.containsKey(topic)) {
            subscriptions.remove(topic);
        }
    }

    @ScriptCallable
    public void removeAllSubscribers() {
        subscriptions.clear();
    }

    public Set<String> getTopics() {
        // Returns the map's live key set rather than a copy, so later subscriptions show through
        // it.
        return subscriptions.keySet();
    }

    public List<FunctionBasedCallback> getSubscribers(String topic) {
        return subscriptions.get(topic);
    }

    public abstract void startUp();

    public abstract void shutdown();
}
