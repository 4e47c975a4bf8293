package net.dorroria.ccps.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to access stuff packaged inside a jar and possibly a directory path
 * within it.
 * 
 */
public interface PackagedResource {
    /**
     * @return The name of the resource
     */
    public String getName();

    /**
     * @return An InputStream streaming the given resource
     * @throws IOException
     */
    public InputStream openStream() throws IOException;
}
