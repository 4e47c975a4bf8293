/*
 * Abstract reader for 3D tile content that shares one public BinaryDataReader with its subclasses.
 * They implement reading the header, feature table, batch table and model; no call order is
 * enforced here.
 */
package net.dorroria.map3d.models.tiles3d;

import java.io.IOException;

import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelParsingException;

public abstract class Tiles3dReader {


	public BinaryDataReader reader;

	public Tiles3dReader(BinaryDataReader reader) {
		this.reader = reader;
	}
	protected abstract Tiles3d readModel() throws ModelParsingException;
	protected abstract void readHeader() throws IOException;
	protected abstract void readFeatureTable() throws ModelParsingException;
	protected abstract void readBatchTable() throws ModelParsingException;
}
