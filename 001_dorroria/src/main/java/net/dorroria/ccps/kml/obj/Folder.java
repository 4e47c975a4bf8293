/*
 * Mutable KML Folder node that a parser fills in through the name and description setters and
 * append-only add methods for nested folders, placemarks, ground overlays and documents. Each list
 * keeps insertion order, starts empty rather than null, and is returned live, so callers see and
 * can change the folder's contents.
 */
package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * KML Folder. Getters return the live lists.
 */
public class Folder {

    private String name;
    private String description;
    /**
     * A folder can hold other folders, so the tree can nest as deep as the input does.
     */
    private List<Folder> folders = new LinkedList<>();
    private List<Placemark> placemarks = new LinkedList<>();
    private List<GroundOverlay> groundOverlays = new LinkedList<>();
    private List<Document> documents = new LinkedList<>();

    public Folder() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Folder> getFolders() {
        return folders;
    }

    public void addFolder(Folder folder) {
        folders.add(folder);
    }

    public List<Placemark> getPlacemarks() {
        return placemarks;
    }

    public void addPlacemark(Placemark placemark) {
        placemarks.add(placemark);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public void addGroundOverlay(GroundOverlay groundOverlay) {
        groundOverlays.add(groundOverlay);
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public void addDocument(Document document) {
        documents.add(document);
    }
}
