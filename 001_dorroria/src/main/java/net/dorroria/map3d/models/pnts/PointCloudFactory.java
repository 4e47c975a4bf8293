package net.dorroria.map3d.models.pnts;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;

/**
 * Factory for point cloud tiles: parses data that starts with the magic 'pnts';
 * returns null for any other data.
 */
public class PointCloudFactory extends ModelFactory<PointCloud> {

    private static final PointCloudFactory instance = new PointCloudFactory();

    public static PointCloudFactory getInstance() {
        return instance;
    }

    private PointCloudFactory() {
    }

    @Override
    protected PointCloud parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider) throws ModelParsingException {
        BinaryDataReader reader = createReaderIfMagic(data, "pnts");
        return reader == null ? null : new PointCloudReader(reader).readModel();
    }
}
