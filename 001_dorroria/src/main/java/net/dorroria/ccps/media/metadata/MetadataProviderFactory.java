/*
 * Static entry point that passes provider creation to the implementation held in IMPL. Each static
 * method calls the matching abstract underscore method, so IMPL must be assigned first.
 */
package net.dorroria.ccps.media.metadata;

import java.io.File;
import java.io.InputStream;

public abstract class MetadataProviderFactory {

    /**
     * Null until platform code assigns an implementation. Every static create method dereferences
     * it directly.
     */
    public static MetadataProviderFactory IMPL = null;

    public static AudioMetadataProvider createAudioMetadataProvider(File file) {
        return IMPL._createAudioMetadataProvider(file);
    }

    public static ImageMetadataProvider createImageMetadataProvider(File file) {
        return IMPL._createImageMetadataProvider(file);
    }

    public static ImageMetadataProvider createImageMetadataProvider(InputStream is) {
        return IMPL._createImageMetadataProvider(is);
    }
    
    public abstract AudioMetadataProvider _createAudioMetadataProvider(File file);
    
    public abstract ImageMetadataProvider _createImageMetadataProvider(File file);
        
    public abstract ImageMetadataProvider _createImageMetadataProvider(InputStream is);

}
