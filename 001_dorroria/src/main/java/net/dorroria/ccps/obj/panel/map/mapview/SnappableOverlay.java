/*
 * Overlay base whose identifier is a fresh random UUID, exposing its scales.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.UUID;

public abstract class SnappableOverlay extends Overlay {
	public SnappableOverlay() {
		super(UUID.randomUUID().toString());
	}

	public abstract double[] getScales();
}
