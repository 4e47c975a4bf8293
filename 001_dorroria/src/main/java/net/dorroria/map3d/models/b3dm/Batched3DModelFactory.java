package net.dorroria.map3d.models.b3dm;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for batched 3D model tiles: parses data that starts with the magic 'b3dm';
 * returns null for any other data.
 */
public class Batched3DModelFactory extends ModelFactory<Batched3DModel> {

    private static final Batched3DModelFactory instance = new Batched3DModelFactory();

    public static Batched3DModelFactory getInstance() {
        return instance;
    }

    private Batched3DModelFactory() {
    }

    @Override
    protected Batched3DModel parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        BinaryDataReader reader = createReaderIfMagic(data, "b3dm");
        return reader == null ? null : new Batched3DModelReader(reader).readModel(cslt3dTileSetProvider);
    }
}
