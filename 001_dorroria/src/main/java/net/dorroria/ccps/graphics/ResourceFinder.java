package net.dorroria.ccps.graphics;

import java.io.InputStream;

public interface ResourceFinder {
    /**
     * Find a resource by name.
     */
    InputStream findResource(String resourceName);
}
