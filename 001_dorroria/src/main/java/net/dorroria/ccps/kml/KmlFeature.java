/*
 * Common base for features built from KML content. Subclasses fill the protected geometry and
 * style fields in their constructors, and this class only returns them. An optional function id,
 * set from script, is run with this feature as its argument when the feature is displayed.
 */
package net.dorroria.ccps.kml;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FastRenderFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.GeoImageFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.function.Functions;

public abstract class KmlFeature extends FastRenderFeature implements GeoImageFeature, FunctionSelectFeature {
	private String id;	
	protected BufferedGeometry featureGeometry;
	protected Style featureStyle;
	private String featuredSelectedFunctionId;
		
	public KmlFeature() {
	}
	
	@Override
	public String getData(String name) {
		return null;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}
	
	public void setId(String id){
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	@ScriptCallable
	public CharSequence getDescription() {
		return null;
	}

	@Override
	public boolean isCacheable() {
		// Every KML feature reports itself as cacheable, which makes it reachable through the
		// overlay's cacheable fetch path.
		return true;
	}
		
	@Override
	@ScriptCallable
	public BufferedGeometry getBufferedGeometry(){
		return featureGeometry;
	}

	@Override
	public Style getStyle(){
		return featureStyle;
	}

	@Override
	@ScriptCallable
	public void displayFeature() {
		// With no function id set, selecting the feature does nothing.
		if (featuredSelectedFunctionId != null) {
			Functions.callFunction(featuredSelectedFunctionId, this);
		}
	}

	@Override
	@ScriptCallable
	public void setFeatureSelectedFunction(String functionId) {
		this.featuredSelectedFunctionId = functionId;
	}
}
