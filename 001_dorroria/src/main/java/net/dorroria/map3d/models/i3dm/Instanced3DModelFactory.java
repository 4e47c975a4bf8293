package net.dorroria.map3d.models.i3dm;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for instanced 3D model tiles: parses data that starts with the magic 'i3dm';
 * returns null for any other data.
 */
public class Instanced3DModelFactory extends ModelFactory<Instanced3DModel> {

    private static final Instanced3DModelFactory instance = new Instanced3DModelFactory();

    public static Instanced3DModelFactory getInstance() {
        return instance;
    }

    private Instanced3DModelFactory() {
    }

    @Override
    protected Instanced3DModel parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        BinaryDataReader reader = createReaderIfMagic(data, "i3dm");
        return reader == null ? null : new Instanced3DModelReader(reader, cslt3dTileSetProvider).readModel();
    }
}
