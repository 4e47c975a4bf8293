/*
 * Holds one image record parsed from JSON, accepting either a nativeBbox object or a bbox array
 * and assets given as an array or an object. parse reads id, type, resolution, GeoJSON geometry,
 * bounding box, links, properties and assets in one pass, and takes the id from the self link when
 * none is given. The script-facing getters choose a download URL and file name from a component
 * link first, then from the assets. Setters let callers replace any parsed field afterwards.
 */
package net.dorroria.ccps.openapi.ogc.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.vectortiles.GeoJSONObject;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.stac.item.Asset;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OGCImage implements CCPSLoadable {

    private String imageId;
    /**
     * Not filled by parse; set only through setLocation.
     */
    private String location;
    private Map<String, Object> properties;
    private String type;
    private Geometry geometry;
    private Envelope nativeBbox;
    /**
     * optDouble returns NaN for a missing key, so an absent resolution is stored as NaN, not null.
     */
    private Double nominalResM;
    private List<Link> links;
    /**
     * Not filled by parse; set only through setCollection.
     */
    private String collection;
    /**
     * Keyed by asset name when assets is a JSON object, or by asset title when it is an array;
     * stays null when neither form is present.
     */
    private Map<String, Asset> assets;

    public OGCImage(JSONObject imageJSON) {
        parse(imageJSON);
    }

    public OGCImage(String imageJSON) {
        parse(new JSONObject(imageJSON));
    }

    private void parse(JSONObject imageJSON) {
        // optString returns an empty string for a missing id, which lets the check at the end fall
        // back to parseImageId.
        imageId = imageJSON.optString("id");
        type = imageJSON.optString("type");
        nominalResM = imageJSON.optDouble("nominalResM");
        setGeometry(imageJSON.optJSONObject("geometry"));
        // A nativeBbox object wins; the bbox array is read only when it is absent, and its numbers
        // are taken as EPSG:4326.
        JSONObject bbox = imageJSON.optJSONObject("nativeBbox");
        if (bbox != null) {
            setNativeBbox(bbox);
        } else {
            JSONArray bboxArray = imageJSON.optJSONArray("bbox");
            setBbox(bboxArray);
        }
        setLinks(imageJSON.optJSONArray("links"));
        setProperties(imageJSON.optJSONObject("properties"));
        // For an array, two assets with the same title keep only the later one, and getJSONObject
        // throws on an element that is not an object.
        if (imageJSON.optJSONArray("assets") != null) {
            JSONArray assets = imageJSON.optJSONArray("assets");
            this.assets = new HashMap<>();
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                Asset imgAsset = new Asset(asset);
                this.assets.put(imgAsset.getTitle(), imgAsset);
            }
        } else {
            setAssets(imageJSON.optJSONObject("assets"));
        }
        if (imageId == null || imageId.isEmpty()) {
            parseImageId();
        }
    }

    /**
     * Reads entries 0 to 3 as x1, y1, x2, y2, e.g. [10, 50, 11, 51] gives an envelope from (10,
     * 50) to (11, 51); getDouble throws when fewer than four numbers are present, and later
     * entries are not read.
     */
    private void setBbox(JSONArray bboxArray) {
        if (bboxArray != null) {
            double x1 = bboxArray.getDouble(0);
            double y1 = bboxArray.getDouble(1);
            double x2 = bboxArray.getDouble(2);
            double y2 = bboxArray.getDouble(3);
            nativeBbox = new Envelope(SRS.EPSG4326, x1, y1, x2, y2);
        }
    }

    /**
     * Takes the last path segment of each self link's href, rel compared case-insensitively, and
     * the last such link wins. Since split drops trailing empty strings, both .../images/abc and
     * .../images/abc/ give abc.
     */
    private void parseImageId() {
        if (links != null) {
            for (Link link : links) {
                if (link.getRel() != null && link.getRel().equalsIgnoreCase("self")) {
                    String href = link.getHref();
                    String[] components = href.split("/");
                    imageId = components[components.length - 1];
                }
            }
        }
    }

    /**
     * parse always leaves a non-null map here, empty when the object is absent.
     */
    private void setProperties(JSONObject propertiesObj) {
        properties = new HashMap<>();
        if (propertiesObj != null) {
            for (String key : propertiesObj.keySet()) {
                // opt stores raw JSON values, so nested objects stay JSONObject or JSONArray and a
                // JSON null stays JSONObject.NULL.
                properties.put(key, propertiesObj.opt(key));
            }
        }
    }

    /**
     * links stays null when the array is absent; non-object elements reach Link as null.
     */
    private void setLinks(JSONArray linksArray) {
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.optJSONObject(i)));
            }
        }
    }

    /**
     * Missing coordinate keys become NaN through optDouble; values are passed to Envelope as minX,
     * minY, maxX, maxY, the same order setBbox uses.
     */
    private void setNativeBbox(JSONObject bboxObject) {
        if (bboxObject != null) {
            double minX = bboxObject.optDouble("minX");
            double maxX = bboxObject.optDouble("maxX");
            double minY = bboxObject.optDouble("minY");
            double maxY = bboxObject.optDouble("maxY");
            String crs = bboxObject.optString("crs");
            nativeBbox = new Envelope(SRS.valueOf(crs), minX, minY, maxX, maxY);
        }
    }

    /**
     * When no geometry can be built, the field keeps its current value, which is null on
     * construction.
     */
    private void setGeometry(JSONObject geometryObj) {
        BufferedGeometry buffGeom = GeoJSONObject.getGeometry(geometryObj, null);
        if (buffGeom != null) {
            geometry = buffGeom.getGeometry();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @ScriptCallable
    public String getNativeBboxString() {
        // The literal NA stands in for a missing box so scripts always get a string.
        return nativeBbox == null ? "NA" : nativeBbox.toString();
    }

    public Envelope getNativeBbox() {
        return nativeBbox;
    }

    public void setNativeBbox(Envelope nativeBbox) {
        this.nativeBbox = nativeBbox;
    }

    public Double getNominalResM() {
        return nominalResM;
    }

    public void setNominalResM(Double nominalResM) {
        this.nominalResM = nominalResM;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @ScriptCallable
    public Map<String, Object> getProperties() {
        return properties;
    }

    @ScriptCallable
    public Set<String> getPropertyKeys() {
        // The key set is the live view of the map, not a copy.
        return properties == null ? null : properties.keySet();
    }

    @ScriptCallable
    public String getProperty(String key) {
        return properties == null ? null : properties.get(key).toString();
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @ScriptCallable
    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Preference order: a component link, then an asset named main, then the sole asset when
     * exactly one exists. Assets thumbnail and data with no component link therefore give null.
     */
    @ScriptCallable
    public String getDownloadLinkString() {
        Link link = getDownloadLink();
        if (link == null) {
            if (assets != null) {
                if (assets.containsKey("main")) {
                    return assets.get("main").getHref();
                } else if (assets.size() == 1) {
                    return assets.values().iterator().next().getHref();
                }
            }
            return null;
        } else {
            return link.getHref();
        }
    }

    /**
     * Returns the first link whose rel is component, compared case-insensitively; null when there
     * are no links or none matches.
     */
    public Link getDownloadLink() {
        if (links != null) {
            for (Link link : links) {
                if (link.getRel().equalsIgnoreCase("component")) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Chooses a media type in the same order as getDownloadLinkString and appends its extension to
     * the image id: id abc with the PNG type gives abc.png, an unknown type gives abc. with an
     * empty extension, and no type gives null.
     */
    @ScriptCallable
    public String getDefaultName() {
        Link link = getDownloadLink();
        String type = null;
        if (link == null) {
            if (assets != null) {
                if (assets.containsKey("main")) {
                    type = assets.get("main").getType();
                } else if (assets.size() == 1) {
                    type = assets.values().iterator().next().getType();
                }
            }
        } else {
            type = link.getType();
        }
        if (type != null) {
            return getImageId() + "." + getExtension(type);
        }
        return null;
    }

    @ScriptCallable
    public String getThumbnailLink() {
        // Only the assets are consulted; links are never searched for a thumbnail.
        if (assets != null && assets.containsKey("thumbnail")) {
            return assets.get("thumbnail").getHref();
        } else {
            return null;
        }
    }

    private void setAssets(JSONObject assetObj) {
        if (assetObj != null) {
            assets = new HashMap<>();
            for (String key : assetObj.keySet()) {
                assets.put(key, new Asset(assetObj.optJSONObject(key)));
            }
        }
    }

    /**
     * Case-insensitive match against MimeType content types; TIFF accepts both its primary and
     * alternate type, and anything else gives an empty string.
     */
    private String getExtension(String imageType) {
        if (imageType.equalsIgnoreCase(MimeType.png.getContentType())) {
            return "png";
        } else if (imageType.equalsIgnoreCase(MimeType.jpg.getContentType())) {
            return "jpg";
        } else if (imageType.equalsIgnoreCase(MimeType.tif.getContentType()) ||
            imageType.equalsIgnoreCase(MimeType.tif.getAltContentType())) {
            return "tif";
        } else {
            return "";
        }
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public Map<String, Asset> getAssets() {
        return assets;
    }

    public void setAssets(Map<String, Asset> assets) {
        this.assets = assets;
    }

    @ScriptCallable
    public boolean hasProperties() {
        // False both when the map is null and when it holds no entries.
        return properties != null && !properties.isEmpty();
    }
}
