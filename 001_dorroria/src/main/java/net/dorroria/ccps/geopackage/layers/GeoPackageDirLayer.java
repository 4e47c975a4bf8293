/*
 * Groups child GeoPackage layers in an insertion-ordered list and creates a single
 * GeoPackageDirOverlay for itself on the first getOverlay call. Style package names are ignored.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public class GeoPackageDirLayer extends AbstractGeoPackageLayer implements GeoPackageLayer {
	private final List<GeoPackageLayer> layers;
	private GeoPackageDirOverlay overlay;

	public GeoPackageDirLayer(GeoPackage geoPackage) {
		super(geoPackage);
		layers = new LinkedList<>();
	}

	@Override
	@ScriptCallable
	public ManageableOverlay getOverlay() {
		// Created once and reused on later calls.
		if (this.overlay == null) {
			this.overlay = new GeoPackageDirOverlay(this);
		}
		return this.overlay;
	}

	public Collection<GeoPackageLayer> getLayers() {
		// Returns the live list, so changes made through it affect this layer.
		return layers;
	}

	public void add(GeoPackageLayer layer) {
		layers.add(layer);
	}

	public void add(List<GeoPackageLayer> layerList) {
		layers.addAll(layerList);
	}


	@Override
	public void setStylePackageName(String stylePackageName) {
		// NOOP
	}
}
