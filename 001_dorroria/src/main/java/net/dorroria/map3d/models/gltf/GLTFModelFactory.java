/*
 * Provides one shared factory for glTF models, reached through getInstance, and its private
 * constructor stops callers from making others.
 */
package net.dorroria.map3d.models.gltf;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for creating glTF models.
 */
public class GLTFModelFactory extends ModelFactory<GLTF> {

    /**
     * Created when the class loads, so getInstance needs no locking and returns this same object
     * every time.
     */
    private static final GLTFModelFactory instance = new GLTFModelFactory();

    public static GLTFModelFactory getInstance() {
        return instance;
    }

    private GLTFModelFactory() {
    }

    @Override
    protected GLTF parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        // TODO: add auto-detection between glTF and binary glTF
        return null;
    }
}
