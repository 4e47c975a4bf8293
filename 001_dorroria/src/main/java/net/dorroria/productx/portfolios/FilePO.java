/*
 * Represents a file held in a portfolio, filled from a JSON record and shown as a map feature with
 * an icon chosen by MIME type. Paths and URLs are chosen between a local copy, found as name
 * inside fileDirectory, and the server's /pf/file/ endpoint keyed by getKey(). getStyle builds its
 * icon style once and caches it, and getPreviewImageUrl falls back to that style when offline.
 * Equality and getId both rest on getKey().
 */
package net.dorroria.productx.portfolios;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.image.ResourceImageRetriever;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FilePO extends PortfolioObject implements DisplayableFeature {

    private String title;
    private String details;
    private String name;
    private Long size;
    private String contentType;
    private String previewImageUrl;
    private Geometry coverage;
    private File fileDirectory;



    private final static String TITLE_KEY = "title",
            DETAILS_KEY = "details",
            COVERAGE_KEY = "coverage",
            NAME_KEY = "name",
            SIZE_KEY = "size",
            CONTENT_TYPE_KEY = "contentType";

    @ScriptCallable
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @ScriptCallable
    public String getSizeString() {
        return StringUtils.generateFileSizeString(size);
    }

    @ScriptCallable
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @ScriptCallable
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        // Falls back to the file name when no title was set, so a record without a title key still
        // has a label.
        String rval = title;
        if (title == null) {
            rval = getName();
        }
        return rval;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getPreviewImageUrl() {
            // Order of choice: a MIME mapping property for types that are neither image nor video,
            // then an explicit previewImageUrl, then an offline icon or the server preview URL.
            // For example, with contentType application/pdf and a MimeTypeMapping_application/pdf
            // property set, that mapped resource's URI wins even over previewImageUrl; for
            // image/png the mapping is skipped so the real image can be previewed.
            if (contentType != null) {
                String propKey = "MimeTypeMapping_" + contentType;

                //If the content-type is an image, i.e., something we need to show the image for, then skip checking for specific Preview Images
                if (!contentType.startsWith("image/") && !contentType.startsWith("video/")) {

                    //If there's a specific image mapped for this Content-Type, use it
                    if (PropertyManager.stringValueForKey(propKey, null) != null) {
                        return ResourceImageRetriever.constructURI(PropertyManager.stringValueForKey(propKey));
                    }
                }
            }
            if (previewImageUrl != null) {
                return previewImageUrl;
            }

        // Offline, the URI comes from the resource behind the style's image, which getStyle builds
        // from the same MIME mapping or from default_mime.png.
        if (!NetworkStatusFactory.getNetworkStatus().isOnline()) {
            String resourceName = getStyle().getImage().getResource().getValue(this);
            return ResourceImageRetriever.constructURI(resourceName);
        } else {
            return PXServerCommunication.getPxServiceEndpoint() + "/pf/file/" + getKey() + "?preview=true";
        }
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    @ScriptCallable
    public File getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(File fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    //Checks whether this file exists in the local file directory.
    @ScriptCallable
    public boolean isFileLocallyAvailable() {
        // True only when the path exists and is a regular file, so a directory with the same name
        // does not count.
        return getLocalFile().isFile();
    }

    public File getLocalFile() {
        // A null fileDirectory makes this resolve name against the working directory. name must be
        // set, because File rejects a null child.
        return new File(fileDirectory, name);
    }

    @ScriptCallable
    public String getDownloadContentUrl() {
        File localFile = new File(fileDirectory, name);
        // Unlike isFileLocallyAvailable, this uses exists(), so a directory at that path also
        // returns the local path.
        if (localFile.exists()) {
            return localFile.getAbsolutePath();
        } else {
            return PXServerCommunication.getPxServiceEndpoint() + "/pf/file/" + getKey();
        }
    }

    @ScriptCallable
    public boolean canDisplayFile() {

        // Online, any file can be fetched from the server; offline, only a local copy can be
        // shown.
        if (NetworkStatus.getInstance().isOnline()) {
            return true;
        } else {
            return isFileLocallyAvailable();
        }
    }


    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        // Only keys present in the object are applied, so absent keys keep their earlier values. A
        // JSONException from any getter propagates and leaves the fields already set in place.
        if (obj.has(CONTENT_TYPE_KEY)) {
            contentType = obj.getString(CONTENT_TYPE_KEY);
        }
        if (obj.has(COVERAGE_KEY)) {
            coverage = Geometry.fromJSON(obj.getJSONObject(COVERAGE_KEY));
        }
        if (obj.has(DETAILS_KEY)) {
            details = obj.getString(DETAILS_KEY);
        }
        if (obj.has(NAME_KEY)) {
            name = obj.getString(NAME_KEY);
        }
        if (obj.has(SIZE_KEY)) {
            size = obj.getLong(SIZE_KEY);
        }
        if (obj.has(TITLE_KEY)) {
            title = obj.getString(TITLE_KEY);
        }
    }

    @Override
    public BufferedGeometry getBufferedGeometry() {
        // The coverage is null when no coverage key was parsed and setCoverage was never called.
        return new BufferedGeometry(coverage);
    }

    public void setCoverage(Geometry coverage) {
        this.coverage = coverage;
    }
    private Style style = null;

    @Override
    public Style getStyle() {
        // Built once and cached, so a later change to contentType does not refresh the icon. The
        // property lookup defaults to default_mime.png when the type has no mapping.
        if (style == null) {
            Image image = null;
            if (contentType != null) {
                image = new Image(new Resource(PropertyManager.getInstance().getPropertyValue(
                        "MimeTypeMapping_" + contentType, "default_mime.png")));
            } else {
                image = new Image(new Resource("default_mime.png"));
            }
            // The icon is 40 by 40 pixels, converted to density-independent units.
            image.setWidth(GraphicsFactory.convertPixelsToDips(40));
            image.setHeight(GraphicsFactory.convertPixelsToDips(40));
            style = new Style(image);
        }
        return style;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public String getId() {
        return getKey();
    }

    @Override @ScriptCallable
    public String getDescription() {
        return getDetails();
    }

    @Override
    public void displayFeature() {
        // The feature is stored in Global before the screen is shown, so it is already in place
        // when the screen opens.
        Global.put("SelectedFeature", this);
        Display.showScreen("PortfolioFileDisplay");
    }

    @Override
    public boolean equals(Object o) {
        // Two files are equal when their keys match; getId() on this side must not be null.
        if (o instanceof FilePO) {
            FilePO other = (FilePO) o;
            return getId().equals(other.getId());
        }
        return false;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
    
        
    public String getPath(){
        // Same path as getLocalFile(), returned in absolute form.
        final java.io.File  file = new java.io.File(this.getFileDirectory(), getName());
        return file.getAbsolutePath();
    }    

    @Override
    public String getData(String string) {
        return null;
    }

    @Override
    public CharSequence getSummary() {
        return this.getTitle();
    }
}
