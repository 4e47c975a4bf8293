/*
 * Base of a search-result entry. Scripts see only the getters and rowSelected, because the setters
 * are not ScriptCallable. Subclasses define what picking a row does.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * One row of a search result: name, description, optional geometry and the runner that found it.
 */
public abstract class ResultRow implements CCPSLoadable {
    private String name;
    private CharSequence description;
    private Geometry geometry;
    /**
     * Neither constructor sets this, so it stays null until setRunner is called.
     */
    private SearchRunner runner;

    public ResultRow() {
    }

    public ResultRow(String name, CharSequence description, Geometry geometry) {
        this.name = name;
        this.description = description;
        this.geometry = geometry;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    /**
     * Takes any CharSequence but stores its toString, so getName always returns a String, or null
     * for null.
     */
    public void setName(CharSequence name) {
        this.name = name != null ? name.toString() : null;
    }

    @ScriptCallable
    public CharSequence getDescription() {
        return description;
    }

    /**
     * Unlike the name, the description is kept as the CharSequence object passed in, with no
     * conversion.
     */
    public void setDescription(CharSequence description) {
        this.description = description;
    }

    @ScriptCallable
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @ScriptCallable
    public SearchRunner getRunner() {
        return runner;
    }

    public void setRunner(SearchRunner runner) {
        this.runner = runner;
    }

    /**
     * Called when the user picks this row in the result list.
     */
    @ScriptCallable
    public abstract void rowSelected();
}
