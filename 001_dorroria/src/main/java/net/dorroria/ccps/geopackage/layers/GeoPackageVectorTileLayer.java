/*
 * Extends a GeoPackage tile layer with vector tile details: one `VectorTileInfo` per sub-layer
 * name, plus lists of related tables per key, both supplied through setters after construction.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;

public class GeoPackageVectorTileLayer extends GeoPackageTileLayer implements GeoPackageLayer {

	private Map<String, VectorTileInfo> infoMap;
	private Map<String, List<GeoPackageRelatedTable>> relatedTables;

	public GeoPackageVectorTileLayer(GeoPackage gpkg) {
		super(gpkg);
	}

	public Map<String, VectorTileInfo> getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(Map<String, VectorTileInfo> infoMap) {
		this.infoMap = infoMap;
	}

	public Map<String, List<GeoPackageRelatedTable>> getRelatedTables() {
		return relatedTables;
	}

	public void setRelatedTables(Map<String, List<GeoPackageRelatedTable>> relatedTables) {
		this.relatedTables = relatedTables;
	}

	/**
	 * Returns true at the first sub-layer that names an attribute table, and false for an empty
	 * map. `setInfoMap` must have been called first, or this throws `NullPointerException`.
	 */
	public boolean hasAttributesTables(){
		for (VectorTileInfo info : this.infoMap.values()){
			if (info.getVtLayer().getAttributeTableName() != null){
				return true;
			}
		}
		return false;
	}

}
