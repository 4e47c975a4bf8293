/*
 * Singleton factory for binary glTF. parse asks the inherited createReaderIfMagic for a reader on
 * the data and, when it gets one, wraps it in a BinaryGLTFReader whose readModel receives the
 * tileset provider.
 */
package net.dorroria.map3d.models.gltf;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for binary glTF models: parses data that starts with the magic 'glTF';
 * returns null for any other data.
 */
public class BinaryGLTFModelFactory extends ModelFactory<BinaryGLTF> {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final BinaryGLTFModelFactory instance = new BinaryGLTFModelFactory();

    public static BinaryGLTFModelFactory getInstance() {
        return instance;
    }

    private BinaryGLTFModelFactory() {
    }

    @Override
    protected BinaryGLTF parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        BinaryDataReader reader = createReaderIfMagic(data, "glTF");
        // A null reader yields null without reading any further.
        return reader == null ? null : new BinaryGLTFReader(reader).readModel(cslt3dTileSetProvider);
    }
}
