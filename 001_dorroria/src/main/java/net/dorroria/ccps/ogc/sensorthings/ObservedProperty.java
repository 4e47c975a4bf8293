/*
 * Names the phenomenon a datastream measures by name, definition and description, and builds the
 * JSON body posted to the ObservedProperties entity set. One constructor fills the three fields
 * for a new entity. The other sets only the inherited id.
 */
package net.dorroria.ccps.ogc.sensorthings;

import org.json.JSONObject;

/**
 * The phenomenon a Datastream observes.
 */
public class ObservedProperty extends AbstractSensorThing {
    private String name;
    private String definition;
    private String description;

    public ObservedProperty(String name, String definition, String description) {
        this.name = name;
        this.definition = definition;
        this.description = description;
    }

    public ObservedProperty(int id) {
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPath() {
        return "ObservedProperties";
    }

    @Override
    public String toJSON() {
        // Unset fields are dropped from the body, since JSONObject.put removes a key given null.
        // An entity made with the id constructor therefore posts as an empty object.
        return new JSONObject().put("name", name).put("definition", definition).put("description", description).toString();
    }
}
