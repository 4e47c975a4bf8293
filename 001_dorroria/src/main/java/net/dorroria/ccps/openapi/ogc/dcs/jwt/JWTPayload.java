/*
 * A mutable holder filled through its setters; it does no parsing or validation of its own.
 */
package net.dorroria.ccps.openapi.ogc.dcs.jwt;

import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;

/**
 * Payload of a signed DCS response: a feature-collection-like envelope around the protected
 * objects.
 */
public class JWTPayload {
    private String type;
    private String timestamp;
    /**
     * Both counts are 0 when never set, so an unset count cannot be told apart from a real 0.
     */
    private int numMatched;
    private int numReturned;
    private List<Link> links;
    /**
     * Null until setObjects runs. The list is stored by reference, so getObjects returns the same
     * instance the caller passed in.
     */
    private List<JWTObject> objects;

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setNumMatched(int numMatched) {
        this.numMatched = numMatched;
    }

    public void setNumReturned(int numReturned) {
        this.numReturned = numReturned;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<JWTObject> getObjects() {
        return objects;
    }

    public void setObjects(List<JWTObject> objects) {
        this.objects = objects;
    }
}
