package net.dorroria.ccps.obj.image;

import java.util.HashMap;

public abstract class ImageRetriever {

    /**
     * Check if this ImageRetriever can handle the String (probably a URL) presented
     *
     * @return True if the ImageRetriever can handle the String as a URL
     */
    public boolean canHandle(String uri) {
        return uri != null && uri.startsWith(this.getScheme());
    }

    /**
     * Passing no properties means retrievers get no size hints.
     */
    public ImageRetrieverResponse retrieve(String uri) {
        return retrieve(uri, null);
    }

    public abstract String getScheme();
    public abstract ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch);

    /**
     * Can this ImageRetriever be used to retrieve a scaled image?
     */
    public boolean providesScaling() {
        return false;
    }
}
