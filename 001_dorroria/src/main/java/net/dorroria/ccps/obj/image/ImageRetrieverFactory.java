/*
 * Picks the first registered retriever whose scheme prefixes the URI, or returns null when none
 * matches. Array order decides overlaps: canHandle tests startsWith, so the http retriever, listed
 * first, also takes "https:" URIs.
 */
package net.dorroria.ccps.obj.image;

import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.kml.KmzImageRetriever;

public class ImageRetrieverFactory {

    private static final ImageRetriever[] IMAGE_RETRIEVERS = new ImageRetriever[] {
            new HttpImageRetriever(),
            new FileImageRetriever(),
            new GeoPackageImageRetriever(),
            new KmzImageRetriever(),
            new ResourceImageRetriever()
    };


    public static ImageRetriever getImageRetriever(String uri) {
        for (ImageRetriever imageRetriever: IMAGE_RETRIEVERS) {
            if (imageRetriever.canHandle(uri)) {
                return imageRetriever;
            }
        }
        return null;
    }

}
