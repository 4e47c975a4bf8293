/*
 * Wraps one parsed placemark as a map feature, using its geometry and a style resolved by the
 * parser. Name and description become the title and description text, which decide whether the
 * feature is displayable. Extended data is kept for callers that read it directly.
 */
package net.dorroria.ccps.kml;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.kml.obj.ExtendedData;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class PlacemarkFeature extends KmlFeature {
	private String title;
	private String description;
	private ExtendedData extendedData;

	public PlacemarkFeature(Placemark placemark, Style style) {
		featureGeometry = new BufferedGeometry(placemark.getGeometry());
		featureStyle = style;
		// A blank or missing name promotes the description to title and leaves description null,
		// so the same text is not shown twice.
		if(placemark.getName()==null || placemark.getName().trim().equals("")){
			this.title = placemark.getDescription();
		}else{
			this.title = placemark.getName();
			this.description = placemark.getDescription();
		}
		this.extendedData = placemark.getExtendedData();
	}
	
	@ScriptCallable
	public Point getPointGeometry(){
		if(featureGeometry==null || featureGeometry.getGeometry()==null)
			return null;
		else
			return featureGeometry.getGeometry().getCentroid();
	}
	
	@Override
	public boolean isDisplayable() {
		// A placemark with neither name nor description has no title and is not displayable.
		return title!=null;
	}

	@Override
	@ScriptCallable
	public CharSequence getTitle() {
		return title;
	}

	@Override
	@ScriptCallable
	public CharSequence getDescription() {
		return description;
	}

	@Override
	public boolean shouldDrawGeoImage() {
		return false;
	}

	public ExtendedData getExtendedData() {
		return extendedData;
	}
	
	@Override
	@ScriptCallable
	public CharSequence getSummary() {
		return getTitle();
	}
	
}
