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
    private int numMatched;
    private int numReturned;
    private List<Link> links;
    private List<JWTObject> objects;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getNumMatched() {
        return numMatched;
    }

    public void setNumMatched(int numMatched) {
        this.numMatched = numMatched;
    }

    public int getNumReturned() {
        return numReturned;
    }

    public void setNumReturned(int numReturned) {
        this.numReturned = numReturned;
    }

    public List<Link> getLinks() {
        return links;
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
