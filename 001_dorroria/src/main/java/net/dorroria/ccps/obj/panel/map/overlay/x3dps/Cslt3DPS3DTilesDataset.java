/*
 * Specializes the tiles dataset for a PS3DTileSetProvider, keeping the provider so tile selection
 * can ask whether it serves JSON; either answer still delegates to the inherited selection.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.Set;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTilesDataset;
import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.renderer.scene.SceneState;

public class Cslt3DPS3DTilesDataset extends Cslt3DTilesDataset {

	/**
	 * Same object passed to super, kept with its narrower type so isJSONProvider can be called.
	 */
	private PS3DTileSetProvider provider;

	public Cslt3DPS3DTilesDataset(String uniqueId, String name, PS3DTileSetProvider tilesetProvider) {
		super(uniqueId, name, tilesetProvider);
		this.provider = tilesetProvider;
	}

	@Override
	public Set<Tile> selectRenderableTiles(SceneState sceneState) {
		// not json formatted so use normal selection
		if (!provider.isJSONProvider()) {
			return super.selectRenderableTiles(sceneState);
		}

		return super.selectRenderableTiles(sceneState);

	}

}
