/*
 * Parses a binary point-cloud tile into a PointCloud in four steps: header, feature table, batch
 * table, then point content. The order is fixed because every step reads onward from the current
 * position of the shared BinaryDataReader. The byte lengths read in the header are kept in fields
 * and later size the two table reads. The tables are also kept so the content parser can combine
 * them. An IOException from any step is rethrown as ModelParsingException, and the reader is
 * closed only when every step succeeds.
 */
package net.dorroria.map3d.models.pnts;

import java.io.IOException;

import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.pnts.content.Pnts;
import net.dorroria.map3d.models.pnts.content.PntsJSONContentParser;
import net.dorroria.map3d.models.tables.BatchTable;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.models.tiles3d.Tiles3dReader;

public class PointCloudReader extends Tiles3dReader {

	private static final Logger LOG = LoggerFactory.getLogger(PointCloudReader.class);

	private BinaryDataReader reader ;

	private PointCloud pointCloud;

	private long featureTableJSONByteLength ;

	private long featureTableBinaryByteLength ;

	private long batchTableJSONByteLength ;

	private long batchTableBinaryByteLength ;

	private FeatureTable ft ;

	private BatchTable bt;

	public PointCloudReader(BinaryDataReader reader) {
		super(reader);
		this.reader = reader;
	}

	@Override
	protected PointCloud readModel() throws ModelParsingException {
		pointCloud = new PointCloud();
		// Set before any bytes are consumed, so the size counts all the input left at the current
		// position.
		pointCloud.size = this.reader.getRemainingLength();
		try {
			readHeader();
			readFeatureTable();
			readBatchTable();
			readPointsFeature() ;
			this.reader.close();
		} catch (IOException e) {
			throw new ModelParsingException(e.getMessage(), e);
		}
		return pointCloud;
	}


	@Override
	protected void readHeader() throws IOException {
		// The first four bytes are skipped without being checked.
		this.reader.skip(4) ;
		this.pointCloud.setVersion(this.reader.readUint32());
		this.reader.readUint32(); // byteLength total byte length, including FT and BT (not used)
		this.featureTableJSONByteLength = this.reader.readUint32() ;
		// On zero, this logs and returns before reading the other three lengths, so they keep
		// their current values (zero on a fresh reader), and readModel still carries on with the
		// table reads.
		if(featureTableJSONByteLength == 0) {
			LOG.error("Pnts file feature table byte length must greater than zero!");
			return ;
		}
		this.featureTableBinaryByteLength = this.reader.readUint32() ;
		this.batchTableJSONByteLength = this.reader.readUint32() ;
		this.batchTableBinaryByteLength = this.reader.readUint32() ;
	}

	@Override
	protected void readFeatureTable() throws ModelParsingException {
		// Reads the JSON part and then the binary part, using the lengths stored by readHeader, so
		// that must run first.
		this.ft = FeatureTable.read(this.reader, featureTableJSONByteLength, this.featureTableBinaryByteLength);
		this.pointCloud.setFeatureTable(ft);
	}

	@Override
	protected void readBatchTable() throws ModelParsingException {
		this.bt = BatchTable.read(this.reader, batchTableJSONByteLength, this.batchTableBinaryByteLength);
		this.pointCloud.setBatchTable(bt);
	}

	protected void readPointsFeature() throws ModelParsingException {
		// Needs both tables, so it can only run after readFeatureTable and readBatchTable.
		PntsJSONContentParser pf = new PntsJSONContentParser(ft, bt);
		Pnts pnts = new Pnts(pf.parsePntsContent());
		this.pointCloud.setPnts(pnts);
	}
}
