/*
 * Collects what one graphic needs for drawing: a list of SLDGraphic entries, opacity, size and
 * rotation as parameter values, and optional anchor and displacement points. Every field is null
 * until its setter runs, so readers must handle absent values.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import java.util.List;

import net.dorroria.ccps.geopackage.style.se.ParameterValue;

public class Graphic {

	/**
	 * The list given to setGraphics is kept by reference, so later changes to that list show here
	 * too.
	 */
	private List<SLDGraphic> graphics;
	
	private ParameterValue opacity;
	
	private ParameterValue size;
	
	private ParameterValue rotation;
	
	private AnchorPoint anchorPoint;

	private DisplacementPoint displacementPoint;


	public List<SLDGraphic> getGraphics() {
		return graphics;
	}

	public void setGraphics(List<SLDGraphic> graphics) {
		this.graphics = graphics;
	}

	public ParameterValue getOpacity() {
		return opacity;
	}

	public void setOpacity(ParameterValue opacity) {
		this.opacity = opacity;
	}

	public ParameterValue getSize() {
		return size;
	}

	public void setSize(ParameterValue size) {
		this.size = size;
	}

	public ParameterValue getRotation() {
		return rotation;
	}

	public void setRotation(ParameterValue rotation) {
		this.rotation = rotation;
	}

	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}

	public void setAnchorPoint(AnchorPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	public DisplacementPoint getDisplacementPoint() {
		return displacementPoint;
	}

	public void setDisplacementPoint(DisplacementPoint displacementPoint) {
		this.displacementPoint = displacementPoint;
	}
	
	
}
