package net.dorroria.ccps.geopackage.context;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Inline or referenced content of an OWS Context offering or operation.
 */
public class GeoPackageContextContent implements CCPSLoadable {

    private int id;
    private int operationId;
    private String type;
    private String href;
    private String title;
    private String content;
    private String from;
    private String query;

    public GeoPackageContextContent(int id) {
        this.id = id;
    }

    public GeoPackageContextContent(String content) {
        this.content = content;
    }

    @ScriptCallable
    public int getId() {
        return id;
    }

    @ScriptCallable
    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @ScriptCallable
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @ScriptCallable
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @ScriptCallable
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

}
