/*
 * Root of a parsed KML file. It collects top-level documents, placemarks, network links and
 * network link controls in the order they were added.
 */
package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

public class Kml {

    /**
     * Each list starts empty, so the getters return a live, non-null list unless setDocuments was
     * given null.
     */
    private List<Document> documents = new LinkedList<>();
    private List<Placemark> placemarks = new LinkedList<>();
    private List<NetworkLink> networkLinks = new LinkedList<>();
    private List<NetworkLinkControl> networkLinkControls = new LinkedList<>();

    public Kml() {
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public void addDocument(Document document) {
        documents.add(document);
    }

    /**
     * Stores the given list itself, so later addDocument calls append to the caller's list.
     */
    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    public List<NetworkLink> getNetworkLinks() {
        return networkLinks;
    }

    public void addNetworkLink(NetworkLink networkLink) {
        networkLinks.add(networkLink);
    }

    public List<NetworkLinkControl> getNetworkLinkControls() {
        return networkLinkControls;
    }

    public void addNetworkLinkControl(NetworkLinkControl networkLinkControl) {
        networkLinkControls.add(networkLinkControl);
    }

    public List<Placemark> getPlacemarks() {
        return placemarks;
    }

    public void addPlacemark(Placemark placemark) {
        placemarks.add(placemark);
    }
}
