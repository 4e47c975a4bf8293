/*
 * Detects the format of tile content by offering the data to each registered parser in turn. The
 * list is filled once, in a fixed order, when the class loads, and parseModel returns the first
 * non-null result. A parser must therefore return null, rather than throw, for data it does not
 * recognize, because a thrown ModelParsingException stops the search. Subclasses can use
 * createReaderIfMagic to check a leading four-byte signature.
 */
package net.dorroria.map3d.models;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.b3dm.Batched3DModelFactory;
import net.dorroria.map3d.models.cmpt.CompositeTileFactory;
import net.dorroria.map3d.models.gltf.BinaryGLTFModelFactory;
import net.dorroria.map3d.models.gltf.GLTFModelFactory;
import net.dorroria.map3d.models.i3dm.Instanced3DModelFactory;
import net.dorroria.map3d.models.pnts.PointCloudFactory;

public abstract class ModelFactory<T extends Model> {
	/**
	 * Order matters: the point-cloud parser is tried first and the JSON glTF parser last.
	 */
	private static final List<ModelFactory<?>> factories = new LinkedList<>();

	static {
		factories.add(PointCloudFactory.getInstance());
		factories.add(Batched3DModelFactory.getInstance());
		factories.add(Instanced3DModelFactory.getInstance());
		factories.add(CompositeTileFactory.getInstance());
		factories.add(BinaryGLTFModelFactory.getInstance());
		factories.add(GLTFModelFactory.getInstance());
	}

	public static Model parseModel(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider)
			throws ModelParsingException {
		for (ModelFactory<?> factory : factories) {
			Model model = factory.parse(data, cslt3dTileSetProvider);
			if (model != null) {
				return model;
			}
		}

		// null means no registered parser recognized the data.
		return null;
	}

	protected abstract T parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider)
			throws ModelParsingException;

	/**
	 * Returns a little-endian reader at the start of data if data begins with the 4-byte magic,
	 * otherwise null.
	 */
	protected static BinaryDataReader createReaderIfMagic(BinaryData data, String magic) throws ModelParsingException {
		// Data shorter than the four magic bytes can never match.
		if (data.getLength() < 4) {
			return null;
		}
		BinaryDataReader reader = BinaryDataReader.create(data, BinaryDataReader.Endian.LITTLE);
		try {
			if (!magic.equals(reader.readString(4))) {
				return null;
			}
			// Rewinds so that the caller parses from the first byte, magic included.
			reader.reset();
		} catch (IOException e) {
			throw new ModelParsingException(e.getMessage(), e);
		}
		return reader;
	}
}
