package net.dorroria.ccps.geopackage.context;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A keyword of an OWS Context resource.
 */
public class OWSKeyword implements CCPSLoadable {

    private String term;
    private String label;
    private String scheme;

    public OWSKeyword() {
    }

    @ScriptCallable
    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    @ScriptCallable
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @ScriptCallable
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

}
