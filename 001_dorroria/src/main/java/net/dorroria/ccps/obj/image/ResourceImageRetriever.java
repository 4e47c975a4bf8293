/*
 * Loads bundled resource images named by URIs of the form "resource:<name>" and returns the bitmap
 * together with the name's file extension. constructURI builds the matching URI.
 */
package net.dorroria.ccps.obj.image;

import java.util.HashMap;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.FilenameUtils;

public class ResourceImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String SCHEME = "resource";

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        // Without a limit, only the text between the first and second colon is used, e.g.
        // "resource:icons/pin.png" gives "icons/pin.png" and the extension "png".
        String[] parts = uri.split(":");
        String resourceName = parts[1];

        String extension = null;
        try {
            extension = FilenameUtils.getExtension(resourceName);
        } catch (Exception e) {
            LOG.error(ResourceImageRetriever.class,"Unable to determime extension for image : " + uri, e);
        }
        // The bitmap is loaded even if the extension lookup failed, in which case the extension is
        // null.
        return new ImageRetrieverResponse(GraphicsFactory.loadBitmapFromResource(resourceName, false), extension);
    }

    public static String constructURI(String resourceName) {
        return SCHEME + ":" + resourceName;
    }
}
