package net.dorroria.map3d.models.cmpt;

import java.io.IOException;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.models.tiles3d.Tiles3dReader;

public class CompositeTileReader extends Tiles3dReader {
    private final static Logger LOG = LoggerFactory.getLogger(CompositeTileReader.class);

    private BinaryDataReader reader;
    private Cslt3DTileSetProvider provider;
    private CompositeTile tile;
    private int tilesLength;

    protected CompositeTileReader(final BinaryDataReader reader, final Cslt3DTileSetProvider provider) {
        super(reader);
        this.reader = reader;
        this.provider = provider;
    }

    @Override
    protected CompositeTile readModel() throws ModelParsingException {
        tile = new CompositeTile();
        // Taken before reading, so the size covers the whole composite, header included.
        tile.size = reader.getRemainingLength();
        try {
            readHeader();
            readInnerTiles();
            // Inner tiles are parsed from their own byte copies, so the reader is no longer
            // needed.
            reader.close();
        } catch (final IOException e) {
            throw new ModelParsingException(e.getMessage(), e);
        }
        return tile;
    }

    @Override
    protected void readHeader() throws IOException {
		/*
		CMPT FORMAT

		Field Name       Len  Offs Description
		============	 ===  ==== ============================================================
		Magic				4  		0  Identifies the contents of this array buffer as a composite 3D model tile (cmpt)
		Version				4  		4   Version of the cmpt payload (currently must be 1)
		Byte Length			4  		8   Length of the entire cmpt, including the header, in bytes
		Tiles length 		4 		12	An unsigned 32-bit integer specifying the number of inner tiles within the cmpt
		 */

        // skip 'magic'
        reader.skip(4);

        // version
        tile.setVersion(reader.readUint32());

        // length
        reader.skip(4);

        // tiles length
        long innerTileCount = reader.readUint32();
        // Bounds the count by the bytes left before it sizes the arrays. This stops a bad header
        // from forcing a huge allocation and keeps the int cast in range.
        if (innerTileCount > reader.getRemainingLength()) {
            throw new IOException("CMPT inner tile count " + innerTileCount + " exceeds available data");
        }
        tilesLength = (int) innerTileCount;
        tile.createInnerTileArray(tilesLength);

        if (tile.getVersion() != 1) {
            LOG.warn("Expected CMPT version 1, got version " + tile.getVersion());
        }
        // readInnerTiles measures every offset from the reset position, so it skips this 16-byte
        // header again itself.
        reader.reset();
    }

    protected void readInnerTiles() throws IOException, ModelParsingException {
		/*
		CMPT PAYLOAD

		Field Name    Len                   Type Description
		============= ===                   ==== ============================================================
		Inner Tiles   Field Byte Length * n var  Specification: Inner tiles include tile payloads, e.g., 'b3dm', and their headers
		 */

        // skip the 16-byte header
        int skipBytes = 16;

        // skipBytes is the offset of the current inner tile. Each tile's byte length sits 8 bytes
        // into it. For example, a first tile of 1000 bytes starts at 16, so the next one starts at
        // 1016.
        for (int i = 0; i < tilesLength; i++) {
            reader.skip(skipBytes);
            reader.skip(8); // skipping the header (magic and version)
            long innerByteLength = reader.readUint32();
            reader.reset();
            reader.skip(skipBytes);
            // Checked against the bytes left from the inner tile's start, before the copy buffer
            // is allocated.
            if (innerByteLength > reader.getRemainingLength()) {
                throw new IOException("CMPT inner tile length " + innerByteLength + " exceeds available data");
            }
            int byteLength = (int) innerByteLength;
            byte[] data = new byte[byteLength];
            for (int j = 0; j < byteLength; j++)
                data[j] = reader.readByte();
            BinaryData innerTileData = new NativeBinaryData(data);
            // ModelFactory picks the parser, so an inner tile can be of any tile type, including
            // another composite.
            tile.setInnerTile(i, ModelFactory.parseModel(innerTileData, provider));
            skipBytes += byteLength;
            reader.reset();
        }
    }

    /**
     * A composite has no feature or batch table of its own. Each inner tile carries its own.
     */
    @Override
    protected void readFeatureTable() throws ModelParsingException {
        //not implemented
    }

    @Override
    protected void readBatchTable() throws ModelParsingException {
        //not implemented
    }
}
