package net.dorroria.ccps.geopackage.context;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * An author of an OWS Context document or resource.
 */
public class OWSAuthor implements CCPSLoadable {

    private String name;
    private String email;
    private String uri;

    public OWSAuthor() {
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ScriptCallable
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @ScriptCallable
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
