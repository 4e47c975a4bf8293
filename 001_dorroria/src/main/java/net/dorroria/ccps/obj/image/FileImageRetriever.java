/*
 * Loads images from the local file system for URIs of the form "file:<path>". constructURI builds
 * such a URI from a File, so the factory's scheme check routes it back here.
 */
package net.dorroria.ccps.obj.image;

import java.io.File;
import java.util.HashMap;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.script.FileManager;

public class FileImageRetriever extends ImageRetriever {

    public static final String SCHEME = "file";

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public ImageRetrieverResponse retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        // The limit of 2 keeps any later colons in the path, e.g. "file:C:/img/a.png" gives
        // "C:/img/a.png".
        String[] parts = uri.split(":",2);
        String path = parts[1];
        byte[] fileBytes = FileManager.readFile(new File(path));
        if (fileBytes != null) {
            return new ImageRetrieverResponse(GraphicsFactory.decodeBytes(fileBytes), GraphicsFactory.getMimeType(uri));
        }
        // Returned when FileManager reports no bytes for the path.
        return null;
    }

    public static String constructURI(File file) {
        return SCHEME + ":" + file.getPath();
    }
}
