package net.dorroria.map3d.models;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.b3dm.Batched3DModelFactory;
import net.dorroria.map3d.models.cmpt.CompositeTileFactory;
import net.dorroria.map3d.models.gltf.BinaryGLTFModelFactory;
import net.dorroria.map3d.models.gltf.GLTFModelFactory;
import net.dorroria.map3d.models.i3dm.Instanced3DModelFactory;
import net.dorroria.map3d.models.pnts.PointCloudFactory;

/**
 * Picks a parser for tile content by trying each registered factory in turn.
 */
public abstract class ModelFactory<T extends Model> {
	private static final List<ModelFactory<?>> factories = new LinkedList<>();

	static {
		factories.add(PointCloudFactory.getInstance());
		factories.add(Batched3DModelFactory.getInstance());
		factories.add(Instanced3DModelFactory.getInstance());
		factories.add(CompositeTileFactory.getInstance());
		factories.add(BinaryGLTFModelFactory.getInstance());
		factories.add(GLTFModelFactory.getInstance());
	}

	/**
	 * Returns null if no factory recognises the data. A ModelParsingException from any factory
	 * ends the search at once.
	 */
	public static Model parseModel(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider)
			throws ModelParsingException {
		for (ModelFactory<?> factory : factories) {
			Model model = factory.parse(data, cslt3dTileSetProvider);
			if (model != null) {
				return model;
			}
		}

		return null;
	}

	protected abstract T parse(BinaryData data, Cslt3DTileSetProvider cslt3dTileSetProvider)
			throws ModelParsingException;
}
