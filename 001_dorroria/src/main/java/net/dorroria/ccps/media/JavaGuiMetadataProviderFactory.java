/*
 * Supplies JavaGui providers to MetadataProviderFactory: image providers built from a file or a
 * stream, and audio providers built from a file.
 */
package net.dorroria.ccps.media;

import java.io.InputStream;

import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;

public class JavaGuiMetadataProviderFactory extends MetadataProviderFactory {

    @Override
    public ImageMetadataProvider _createImageMetadataProvider(java.io.File file) {
        return new JavaGuiImageMetadataProvider(file);
    }

    @Override
    public ImageMetadataProvider _createImageMetadataProvider(InputStream is) {
        // Stream-built providers carry no file, so their file-rewriting methods have nothing to
        // work on.
        return new JavaGuiImageMetadataProvider(is);
    }

    @Override
    public AudioMetadataProvider _createAudioMetadataProvider(java.io.File file) {
        return new JavaGuiAudioMetadataProvider(file);
    }
}
