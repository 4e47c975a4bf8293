package net.dorroria.map3d.models.gltf;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.ModelWithSize;
import net.dorroria.map3d.models.gltf.data.BinaryGLTFDataResolver;

/**
 * A parsed binary glTF model.
 *
 * Extends {@link GLTF} with a body, which holds the binary data. This body contains binary buffers,
 * shaders etc. The content section in this model will reference its data in the body.
 *
 */
public class BinaryGLTF extends GLTF implements ModelWithSize {

    private BinaryData body;

    /**
     * Kept apart from the body so getSizeInBytes still reports the body length after disposeBody
     * sets the body to null.
     */
    private long size;

    BinaryGLTF(Cslt3DTileSetProvider externalDataProvider) {
        this(externalDataProvider, null);
    }

    BinaryGLTF(Cslt3DTileSetProvider externalDataProvider, String identifier) {
        dataResolver = new BinaryGLTFDataResolver(this, externalDataProvider);
        setUniqueIdentifer(identifier);
    }

    /**
     * Returns the binary data, or null once it has been released with {@link #disposeBody()}.
     *
     * @return the binary data
     */
    public BinaryData getBody() {
        return body;
    }

    /**
     * The body must not be null, because its length is read at once and becomes the reported size.
     */
    void setBody(BinaryData body) {
        this.body = body;
        this.size = body.getLength();
    }

    public void disposeBody() {
        body = null;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public long getSizeInBytes() {
        return size;
    }
}
