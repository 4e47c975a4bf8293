package net.dorroria.map3d.models.b3dm;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.BinaryGLTFReader;
import net.dorroria.map3d.models.tables.BatchTable;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.models.tiles3d.Tiles3d;
import net.dorroria.map3d.models.tiles3d.Tiles3dReader;

public class Batched3DModelReader extends Tiles3dReader {
    private final static Logger LOG = LoggerFactory.getLogger(Batched3DModelReader.class);

    private BinaryDataReader reader;
    private Batched3DModel model;
    private long batchLength;
    private long featureTableJSONByteLength;
    private long featureTableBinaryByteLength;
    private long batchTableJSONByteLength;
    private long batchTableBinaryByteLength;

    protected Batched3DModelReader(final BinaryDataReader reader) {
        super(reader);
        this.reader = reader;
    }

    protected Batched3DModel readModel(final Cslt3DTileSetProvider externalDataProvider) throws ModelParsingException {
        model = new Batched3DModel();
        // Taken before any read, so the size covers the whole remaining buffer, header included.
        model.size = reader.getRemainingLength();
        // The steps follow the b3dm layout. Each one reads from where the previous one stopped, so
        // their order must not change.
        try {
            readHeader();
            readFeatureTable();
            readBatchTable();
            readBinaryGLTF(externalDataProvider);
        } catch (final IOException e) {
            throw new ModelParsingException(e.getMessage(), e);
        }
        return model;
    }

    @Override
    protected void readHeader() throws IOException {
		/*
		B3DM FORMAT

		Field Name       	Len  	Offs 	Description
		============		===  	==== 	============================================================
		Magic				4  		0  		Identifies the contents of this array buffer as a batched 3D model tile (b3dm)
		Version				4  		4   	Version of the b3dm payload (currently must be 1)
		Byte Length			4  		8   	Length of the entire b3dm, including the header, in bytes
		Feature Table
			JSON byte length		4 		12
			Binary byte length		4 		16
		Batch Table
			JSON byte length		4 		20	JSON Byte length is zero if there is no data in this table.
			Binary byte length		4 		24
		Batch table JSON		   		var 28
		Batch table binary		   		var
		Binary glTF 			   		var
		 */

        // skip 'magic'
        reader.skip(4);

        // version
        model.setVersion(reader.readUint32());

        // length
        reader.readUint32();

        // Four uint32 values at offsets 12, 16, 20 and 24. Their meaning is only fixed once the
        // legacy checks below have run.
        featureTableJSONByteLength = reader.readUint32();
        featureTableBinaryByteLength = reader.readUint32();
        batchTableJSONByteLength = reader.readUint32();
        batchTableBinaryByteLength = reader.readUint32();
        // A value this large is not a length but the start of the glTF data,
        // meaning the tile uses a legacy header layout.
        if (batchTableJSONByteLength >= 570425344L) {
            // Legacy header of 20 bytes: offset 12 holds the batch length and offset 16 the batch
            // table JSON length. Rewinding 8 bytes leaves the reader at offset 20, where the batch
            // table starts.
            reader.skip(-8);
            batchLength = featureTableJSONByteLength;
            batchTableJSONByteLength = featureTableBinaryByteLength;
            batchTableBinaryByteLength = 0L;
            // A feature table JSON length of zero makes readFeatureTable build the table from
            // batchLength.
            featureTableJSONByteLength = 0L;
            batchTableBinaryByteLength = 0L;
        } else if (batchTableBinaryByteLength >= 570425344L) {
            // Legacy header of 24 bytes: offset 12 is the batch table JSON length, offset 16 the
            // batch table binary length and offset 20 the batch length. Rewinding 4 bytes leaves
            // the reader at offset 24.
            reader.skip(-4);
            batchLength = batchTableJSONByteLength;
            batchTableJSONByteLength = featureTableJSONByteLength;
            batchTableBinaryByteLength = featureTableBinaryByteLength;
            featureTableJSONByteLength = 0L;
            featureTableBinaryByteLength = 0L;
        }

        // A version mismatch is only logged and parsing continues.
        if (model.getVersion() != 1) {
            LOG.warn("Expected B3DM version 1, got version " + model.getVersion());
        }
    }


    /**
     * Read the Batched 3d Model feature table.
     */
    @Override
    protected void readFeatureTable() throws ModelParsingException {
        FeatureTable ft;
        // With no feature table JSON, a table holding only BATCH_LENGTH is built so the pickable
        // count still works. For example, batchLength 12 gives {BATCH_LENGTH : 12}. In the
        // non-legacy layout batchLength is never set, so the value is 0.
        if (featureTableJSONByteLength == 0L) {
            JsonReader jsr = new JsonReader();
            JsonValue json = jsr.parse("{BATCH_LENGTH : " + batchLength + "}");
            ft = new FeatureTable(json);
        } else {
            ft = FeatureTable.read(reader, featureTableJSONByteLength, featureTableBinaryByteLength);
        }
        model.setFeatureTable(ft);
    }

    /**
     * Read the Batched 3d Model batch table.
     */
    @Override
    protected void readBatchTable() throws ModelParsingException {
        BatchTable bt = BatchTable.read(reader, batchTableJSONByteLength, batchTableBinaryByteLength);
        model.setBatchTable(bt);
    }

    private void readBinaryGLTF(final Cslt3DTileSetProvider externalDataProvider) throws ModelParsingException {
        // The glTF is read from the same reader, starting right after the batch table.
        model.setBgltf(new BinaryGLTFReader(reader).readModel(externalDataProvider));
    }

    @Override
    protected Tiles3d readModel() throws ModelParsingException {
        // Parses without an external data provider.
        return this.readModel(null);
    }

}
