/*
 * An ImageTile that also carries the features found on it: a DeferredFeatureResponse for lookups
 * completed later and a list of displayable features. The constructors pass a style, null in the
 * four-argument form, plus the tile matrix set id, matrix id, column and row to ImageTile. Both
 * feature fields stay null until their setters are called.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public class FeatureImageTile extends ImageTile {

	private static final long serialVersionUID = 3406931113288829609L;
	private DeferredFeatureResponse defferedFeatures;
	private List<DisplayableFeature> tileFeatures;
	public FeatureImageTile() {
		super();
	}
	
	public FeatureImageTile(String tileMatrixSetId, String tileMatrixId, int col, int row) {
		super(null, tileMatrixSetId, tileMatrixId, col, row);
	}
	
	public FeatureImageTile(String style, String tileMatrixSetId, String tileMatrixId, int col, int row) {
		super(style, tileMatrixSetId, tileMatrixId, col, row);
	}

	public DeferredFeatureResponse getDefferedFeatures() {
		return defferedFeatures;
	}

	public void setDefferedFeatures(DeferredFeatureResponse defferedFeatures) {
		this.defferedFeatures = defferedFeatures;
	}

	public List<DisplayableFeature> getTileFeatures() {
		return tileFeatures;
	}

	public void setTileFeatures(List<DisplayableFeature> tileFeatures) {
		this.tileFeatures = tileFeatures;
	}

}
