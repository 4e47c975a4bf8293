/*
 * Shared base for parameter types: parse fills type, id, description, label and observed property
 * from one parameter object. It is public so that subclass constructors can call it and subclasses
 * can extend it, as ContinuousParameter does.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import net.dorroria.ccps.openapi.ogc.coverage.json.i18n.I18NObject;

import org.json.JSONObject;

public abstract class AbstractParameter implements Parameter {
    private String type;
    private String id;
    private String description;
    private I18NObject label;
    private ObservedProperty observedProperty;

    public void parse(JSONObject json) {
        type = json.optString("type");
        id = json.optString("id");
        description = json.optString("description");
        // label is null when the key is absent; when present it must hold an object, since
        // I18NObject reads keys from it.
        label = json.has("label") ? new I18NObject(json.optJSONObject("label")) : null;
        // ObservedProperty is built even when the key is missing, and in that case it receives
        // null.
        observedProperty = new ObservedProperty(json.optJSONObject("observedProperty"));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public I18NObject getLabel() {
        return label;
    }

    public void setLabel(I18NObject label) {
        this.label = label;
    }

    public ObservedProperty getObservedProperty() {
        return observedProperty;
    }

    public void setObservedProperty(ObservedProperty observedProperty) {
        this.observedProperty = observedProperty;
    }

}
