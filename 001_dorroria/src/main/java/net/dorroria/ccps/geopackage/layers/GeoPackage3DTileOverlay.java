/*
 * Presents a GeoPackage3DTileLayer as a 3D-only map overlay, forwarding bounds and IndoorGML
 * access to the layer. getFeatureOverlay links the tiles to their source features by following the
 * layer's source relation to a feature overlay in the same GeoPackage group.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public class GeoPackage3DTileOverlay extends ManageableOverlay implements HasGeoPackageLayer {
	private GeoPackage3DTileLayer geoPackage3DTileLayer;

	public GeoPackage3DTileOverlay(GeoPackage3DTileLayer geoPackage3DTileLayer) {
		// Title and description are copied once here, not read from the layer later.
		super(geoPackage3DTileLayer.getIdentifier());
		this.geoPackage3DTileLayer = geoPackage3DTileLayer;
		this.setOverlayTitle(geoPackage3DTileLayer.getTitle());
		this.setOverlayDescription(geoPackage3DTileLayer.getDescription());
	}

	public GeoPackage3DTileLayer getGeoPackage3DTileLayer() {
		return geoPackage3DTileLayer;
	}

	@ScriptCallable
	@Override
	public String getServiceEndpoint() {
		return "GEOPACKAGE";
	}

	@ScriptCallable
	@Override
	public Envelope getBounds() {
		return geoPackage3DTileLayer.getBounds();
	}

	@Override
	@ScriptCallable
	public GeoPackageLayer getGeoPackageLayer() {
		return geoPackage3DTileLayer;
	}

	@ScriptCallable
	@Override
	public String getUniqueIdentifier() {
		// Joins the layer's file path and identifier with a colon, e.g. a.gpkg:buildings, so
		// same-named layers in different files stay distinct.
		return geoPackage3DTileLayer.getGeoPackageFile().getPath() + ":" + geoPackage3DTileLayer.getIdentifier();
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

	@Override
	public boolean supports2D() {
		return false;
	}

	@Override
	public boolean supports3D() {
		return true;
	}

	/**
	 * Gets the 3D Tile Layers source features.
	 *
	 * @return feature overlay
	 */
	public GeoPackageFeatureOverlay getFeatureOverlay() {
		GeoPackage3DTileLayer tilesLayer = getGeoPackage3DTileLayer();

		if (tilesLayer.getRelatedTables() != null) {
			// For each relation named VECTOR 3DTILE SOURCE, its foreign table is matched
			// case-insensitively against the group's feature overlay table names; the first hit is
			// returned, and a source relation with no matching overlay lets the search move on to
			// the next.
			for (Map.Entry<String, List<GeoPackageRelatedTable>> relatedTableEntry : tilesLayer.getRelatedTables().entrySet()) {
				for (GeoPackageRelatedTable relatedTable : relatedTableEntry.getValue()) {
					if (relatedTable.getRelationName() != null && relatedTable.getRelationName().equalsIgnoreCase("VECTOR 3DTILE SOURCE")) {
						String table = relatedTable.getForeignTable();
						List<GeoPackageFeatureOverlay> overlays = tilesLayer.getGeoPackage().getGeoPackageGroup().getFeatureOverlays();
						if (overlays != null) {
							for (GeoPackageFeatureOverlay featureOverlay : overlays) {
								if (featureOverlay.getGeoPackageLayer().getTableName().equalsIgnoreCase(table)) {
									return featureOverlay;
								}
							}
						}
					}
				}
			}
		}

		// Null when there are no related tables, no source relation, or no feature overlay for its
		// table.
		return null;
	}


	public boolean hasIndoorGML() {
		return geoPackage3DTileLayer.hasIndoorGML();
	}

	public String getIndoorGML() {
		return geoPackage3DTileLayer.getIndoorGML();
	}
}
