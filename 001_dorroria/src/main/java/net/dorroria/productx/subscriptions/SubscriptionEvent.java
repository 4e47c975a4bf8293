/*
 * Holds one pushed event parsed from JSON: the topic string under push-topic and the change object
 * converted into a map.
 */
package net.dorroria.productx.subscriptions;

import java.util.Map;

import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionEvent implements PopulatableFromJSON {

    private String topic;

    private Map<String, Object> change;

    private static final String PUSH_TOPIC_KEY = "push-topic";
    private static final String CHANGE_KEY = "change";

    public SubscriptionEvent() {
    }

    public String getTopic() {
        return topic;
    }

    public Map<String, Object> getChange() {
        return change;
    }

    /**
     * Absent keys leave the matching field null. A change value that is not a JSON object makes
     * getJSONObject throw, and handleEvents logs and skips that event.
     */
    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj.has(PUSH_TOPIC_KEY)) {
            topic = obj.getString(PUSH_TOPIC_KEY);
        }

        if (obj.has(CHANGE_KEY)) {
            JSONObject changeObject = obj.getJSONObject(CHANGE_KEY);
            change = JSONConverter.convert(changeObject);
        }
    }
}
