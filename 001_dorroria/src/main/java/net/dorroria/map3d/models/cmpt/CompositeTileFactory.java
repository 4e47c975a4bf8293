/*
 * Singleton factory for composite tiles. parse asks the inherited createReaderIfMagic for a reader
 * on the data and, when it gets one, hands the reader and the tileset provider to a
 * CompositeTileReader, whose readModel builds the tile.
 */
package net.dorroria.map3d.models.cmpt;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for composite tiles: parses data that starts with the magic 'cmpt';
 * returns null for any other data.
 */
public class CompositeTileFactory extends ModelFactory<CompositeTile> {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final CompositeTileFactory instance = new CompositeTileFactory();

    public static CompositeTileFactory getInstance() {
        return instance;
    }

    private CompositeTileFactory() {
    }

    @Override
    protected CompositeTile parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        BinaryDataReader reader = createReaderIfMagic(data, "cmpt");
        // A null reader yields null without reading any further.
        return reader == null ? null : new CompositeTileReader(reader, cslt3dTileSetProvider).readModel();
    }
}
