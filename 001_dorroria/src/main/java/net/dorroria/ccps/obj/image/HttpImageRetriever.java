/*
 * Downloads an image over HTTP and pairs the bitmap with the extension taken from the URI. If a
 * width or height was requested, it shrinks the image while keeping its aspect ratio. Any
 * exception from the download, the number parsing or the scaling is logged, and the method returns
 * null.
 */
package net.dorroria.ccps.obj.image;

import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.FilenameUtils;

public class HttpImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.getLogger();

    private static final String SCHEME = "http";

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        try {
            Bitmap bitmap = BitmapDownloader.download(uri, propertiesToFetch);
            // -1 means no size was requested; only a positive value triggers the scaling below.
            int width = -1;
            int height = -1;
            if (propertiesToFetch != null && propertiesToFetch.containsKey("width")) {//TODO bit dodgy to parse back into integer
                width = Integer.parseInt(propertiesToFetch.get("width"));
            }
            if (propertiesToFetch != null && propertiesToFetch.containsKey("height")) {
                height = Integer.parseInt(propertiesToFetch.get("height"));
            }

            // The extension stays null if it cannot be derived, so an odd URI does not fail the
            // whole retrieval.
            String extension = null;
            try {
                extension = FilenameUtils.getExtension(uri);
            } catch (Exception e) {
                LOG.error(HttpImageRetriever.class,"Unable to determime extension for image : " + uri, e);
            }

            if (width > 0 || height > 0) {
                if (bitmap == null) {
                    // A failed download with a size requested still yields a response, just with a
                    // null bitmap.
                    return new ImageRetrieverResponse(bitmap,  extension);
                }

                Bitmap oldBitmap = bitmap;
                bitmap = Image.scaleBitmapMaintainAspectRatio(bitmap, width, height);
                // Scaling may hand back the same object, so the original is recycled only when a
                // new bitmap replaced it; the returned bitmap is never the recycled one.
                if (!oldBitmap.equals(bitmap)) {
                    oldBitmap.recycle();
                }
            }
            return new ImageRetrieverResponse(bitmap,  extension);

        } catch (Exception e) {
            LOG.warn(HttpImageRetriever.class,"Failed to retrieve http image. Returning null.", e);
            return null;
        }
    }

}
