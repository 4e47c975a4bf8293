/*
 * Holds one parsed KML Document. Styles and style maps are kept by id, and folders, placemarks,
 * ground overlays, schemas and network links are kept in lists that the add methods fill. A
 * sequence counter starts at 1, or at the value given to the constructor, and each added style is
 * stamped with the next number, so styles carry increasing numbers in the order they were added.
 * getStyle resolves an id through the direct styles first, then the style maps, then documents
 * held by folders. The recursive getters gather placemarks or ground overlays across nested
 * folders, either all of them or only those under one named folder.
 */
package net.dorroria.ccps.kml.obj;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Document {

    private String name;
    private String parentId = null;

    /**
     * The field is typed HashMap but holds a LinkedHashMap, so iteration follows insertion order;
     * re-adding an id replaces the value but keeps its first position.
     */
    private HashMap<String, Style> styles = new LinkedHashMap<>();
    private HashMap<String, StyleMap> styleMaps = new LinkedHashMap<>();
    private List<Folder> folders = new LinkedList<>();
    private List<Placemark> placemarks = new LinkedList<>();
    private List<GroundOverlay> groundOverlays = new LinkedList<>();
    private List<Schema> schemas = new LinkedList<>();
    private List<NetworkLink> networkLinks = new LinkedList<>();

    /**
     * The next number to hand out. getNextSequenceId and addStyle both consume from this counter,
     * so each call to either one advances it by one.
     */
    private Long sequenceId = 1L;

    public Document(Long sequenceId) {
        this();
        this.sequenceId = sequenceId;
    }

    public Document() {
    }

    public Long getSequenceId() {
        return sequenceId;
    }

    /**
     * Returns the current value and then advances it; on a fresh document the first two calls
     * return 1 and then 2.
     */
    public Long getNextSequenceId() {
        Long sequenceId = this.sequenceId;
        this.sequenceId++;

        return sequenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Resolution order is: a direct style with this id; else a style map with this id, using its
     * chosen pair's inline style or following its styleUrl; else documents inside folders. For
     * example, if there is no style "s1" but map "s1" has a normal pair with styleUrl "#base", the
     * "#" is stripped and getStyle("base") is returned.
     */
    public Style getStyle(String id) {
        Style style = styles.get(id);

        if (style == null) {
            StyleMap styleMap = styleMaps.get(id);

            if (styleMap != null) {
                // Use the "normal" pair, or the first pair if there is none
                StyleMap.Pair pair = styleMap.getPair("normal");

                if (pair == null) {
                    Map<String, StyleMap.Pair> pairs = styleMap.getPairs();

                    if (!pairs.isEmpty()) {
                        // With no "normal" pair, the first pair in the map's own iteration order
                        // is used.
                        pair = pairs.values().iterator().next();
                    }
                }

                if (pair != null) {
                    style = pair.getStyle();

                    if (style == null) {
                        String styleUrl = pair.getStyleUrl();

                        // A styleUrl equal to the id itself is not followed.
                        if (styleUrl != null && !styleUrl.equals(id)) {
                            if (styleUrl.startsWith("#")) {
                                styleUrl = styleUrl.substring(1);
                            }

                            style = getStyle(styleUrl);
                        }
                    }
                }
            }
        }

        // Fall back to documents nested inside folders
        if (style == null) {
            // Each document held by one of this document's folders is asked with its own getStyle,
            // so its folders are searched in turn; the first non-null result wins.
            for (Folder folder : folders) {
                for (Document doc : folder.getDocuments()) {
                    style = doc.getStyle(id);
                    if (style != null) {
                        return style;
                    }
                }
            }
        }

        return style;
    }

    /**
     * Stamps the style with the current counter value and then advances the counter, so a style
     * added first in a fresh document gets 1.
     */
    public void addStyle(Style style) {
        Long sequenceId = this.sequenceId;
        this.sequenceId++;

        style.setSequenceId(sequenceId);
        styles.put(style.getId(), style);
    }

    public void addStyleMap(StyleMap styleMap) {
        styleMaps.put(styleMap.getId(), styleMap);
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

    public void addSchema(Schema schema) {
        schemas.add(schema);
    }

    public List<Schema> getSchemas() {
        return schemas;
    }

    public List<NetworkLink> getNetworkLinks() {
        return networkLinks;
    }

    public void addNetworkLink(NetworkLink networkLink) {
        networkLinks.add(networkLink);
    }

    public List<Placemark> getAllPlacemarksRecursive() {
        return getAllFolderPlacemarksRecursive(null);
    }

    /**
     * A null filter returns this document's placemarks and every folder's placemarks at any depth.
     * A non-null filter includes this document's own placemarks only if the filter equals its
     * name. It then takes only the top-level folders whose name equals the filter, together with
     * their whole subtree. For example, with filter "A" and folders [B, A containing C], B is
     * skipped, while A and C are included.
     */
    public List<Placemark> getAllFolderPlacemarksRecursive(String folderFilter) {
        List<Placemark> allPlacemarks = new LinkedList<>();

        if (folderFilter == null || folderFilter.equals(name)) {
            allPlacemarks.addAll(placemarks);
        }

        // The last argument is true only for a null filter, which makes every folder at every
        // level count as included.
        getFoldersPlacemarks(allPlacemarks, folders, folderFilter, folderFilter == null);
        return allPlacemarks;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    private void getFoldersPlacemarks(List<Placemark> allPlacemarks, List<Folder> folders, String folderFilter, boolean includeChildren) {
        // isRecursive keeps the flag as the caller passed it, and it decides whether every folder
        // at this level is taken. includeChildren can be switched on by a name match and is what
        // the subfolders then receive.
        boolean isRecursive = includeChildren;
        for (Folder folder : folders) {

            if (folderFilter != null && !includeChildren && folder.getName().equals(folderFilter)) {
                includeChildren = true;
            }

            // A folder that is skipped here is not descended into, so only a match at the level
            // searched while the flag is still off starts an included subtree.
            if (isRecursive || folderFilter == null || folder.getName().equals(folderFilter)) {
                allPlacemarks.addAll(folder.getPlacemarks());
                getFoldersPlacemarks(allPlacemarks, folder.getFolders(), folderFilter, includeChildren);

                // Documents inside an included folder contribute all of their placemarks, without
                // the filter.
                for (Document doc : folder.getDocuments()) {
                    allPlacemarks.addAll(doc.getAllPlacemarksRecursive());
                }
            }
        }
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public void addGroundOverlay(GroundOverlay groundOverlay) {
        groundOverlays.add(groundOverlay);
    }

    public List<GroundOverlay> getAllGroundOverlaysRecursive() {
        return getAllFolderGroundOverlaysRecursive(null);
    }

    /**
     * Applies the same filter rules as getAllFolderPlacemarksRecursive, to ground overlays.
     */
    public List<GroundOverlay> getAllFolderGroundOverlaysRecursive(String folderFilter) {
        List<GroundOverlay> allGroundOverlays = new LinkedList<>();

        if (folderFilter == null || folderFilter.equals(name)) {
            allGroundOverlays.addAll(groundOverlays);
        }

        getFoldersGroundOverlays(allGroundOverlays, folders, folderFilter, folderFilter == null);
        return allGroundOverlays;
    }

    /**
     * Mirrors getFoldersPlacemarks, but does not look into documents held by folders.
     */
    private void getFoldersGroundOverlays(List<GroundOverlay> allGroundOverlays, List<Folder> folders, String folderFilter, boolean includeChildren) {
        boolean isRecursive = includeChildren;
        for (Folder folder : folders) {

            if (folderFilter != null && !includeChildren && folder.getName().equals(folderFilter)) {
                includeChildren = true;
            }

            if (isRecursive || folderFilter == null || folder.getName().equals(folderFilter)) {
                allGroundOverlays.addAll(folder.getGroundOverlays());
                getFoldersGroundOverlays(allGroundOverlays, folder.getFolders(), folderFilter, includeChildren);
            }
        }
    }
}
