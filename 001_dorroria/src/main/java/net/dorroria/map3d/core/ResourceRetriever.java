package net.dorroria.map3d.core;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;

/**
 * Reads resource identified by 'url' and provides output as a binary data blob.
 *
 */
public interface ResourceRetriever {

    static class Factory {
        /**
         * A static slot for the platform's implementation. getInstance returns null until
         * something assigns it.
         */
        public static ResourceRetriever IMPL = null;

        public static ResourceRetriever getInstance() {
            return IMPL;
        }
    }

    /**
     * The result arrives through callback. The returned Cancellable can stop the load.
     */
    public Cancellable load(String url, ResourceCallback<BinaryData> callback);
}
