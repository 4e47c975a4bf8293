/*
 * Draws a route held by a GeoPackageRouteKeeper as one line feature plus one labelled point
 * feature per route point. The static factory registers the overlay as the keeper's callback, so
 * each routeChanged notification rebuilds the whole feature list from the keeper's current line
 * and points. Line and point styles are fixed once, at construction, from the backing layers'
 * style packages, with hard-coded defaults when none resolve. Drawing is delegated to the generic
 * overlay, and any labels it defers are rendered after it returns.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.DynamicStyleExpression;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A generic overlay implementation for managing the drawing/management of a route recording.
 */
public class GeoPackageRouteOverlay extends GenericFeatureOverlay implements RouteChangedCallback, CCPSLoadable {
	/**
	 * Read again on every regeneration, so the drawn features always reflect the keeper's current
	 * state rather than a stored copy.
	 */
	private GeoPackageRouteKeeper routeKeeper;
	private Style routeLineStyle;
	/**
	 * Template style that is copied for each point; it stays null when the keeper has no points
	 * layer.
	 */
	private Style routePointStyle;

	/**
	 * Use this rather than the constructor, which does not register the overlay with the keeper
	 * itself.
	 */
	@ScriptCallable
	public static GeoPackageRouteOverlay createRouteOverlay(GeoPackageRouteKeeper routeKeeper) {
		GeoPackageRouteOverlay overlay = new GeoPackageRouteOverlay(routeKeeper);
		routeKeeper.registerCallback(overlay);
		return overlay;
	}

	public GeoPackageRouteOverlay(GeoPackageRouteKeeper routeKeeper) {
		// A random UUID gives each overlay a distinct identifier.
		super(UUID.randomUUID().toString());
		this.routeKeeper = routeKeeper;

		// Styles are resolved only here, so later changes to the layers' style packages are not
		// picked up by an existing overlay.
		determineStyles(routeKeeper);

		setEnabled(true);
	}

	private void determineStyles(GeoPackageRouteKeeper routeKeeper) {
		// use styles from the backing layers
		GeoPackageFeatureLayer routeLayer = routeKeeper.getRoutesLayer();
		routeLineStyle = getBestStyleFromPackage(routeLayer.findStylePackage());
		if(routeLineStyle==null){
			routeLineStyle = new Style("000000", 1.0, 5.0, "000000", 0.0);
		}

		GeoPackageFeatureLayer pointsLayer = routeKeeper.getRoutePointsLayer();
		if(pointsLayer != null){
			routePointStyle = getBestStyleFromPackage(pointsLayer.findStylePackage());
			if(routePointStyle==null){
				routePointStyle = new Style("FFFF00", 1.0, 2.0, "FFFF00", 0.0);
			}	
			// These overrides apply to the template, but generateFeatures replaces the label
			// expression with each point's media count.
			routePointStyle.setSupportsCollisionDetection(false);
			routePointStyle.setTextColor("000000");
			routePointStyle.setLabelExpression("[photo_count]");
			routePointStyle.setTextBold("1");
			routePointStyle.setTextPlacement("point");
		}
	}

	/**
	 * Takes the first expression in its natural sort order, then the style with the smallest
	 * minimum scale denominator; for example, denominators 5000, 0 and 25000 yield the style at 0.
	 * Both lists are sorted in place.
	 */
	private Style getBestStyleFromPackage(StylePackage stylePackage) {
		// pick first avaliable, simple style possible
		if(stylePackage != null){
			List<DynamicStyleExpression> exprList = stylePackage.getDynamicStyleExpressions();
			if(exprList != null && !exprList.isEmpty()){
				Collections.sort(exprList);
				DynamicStyleExpression expr = exprList.get(0);

				// pick style with lowest minimum scale denom
				List<DynamicStyle> dynamicStyles = expr.getDynamicStyles();
				if(dynamicStyles != null && !dynamicStyles.isEmpty()){
					Collections.sort(dynamicStyles, new Comparator<DynamicStyle>(){

						@Override
						public int compare(DynamicStyle d1, DynamicStyle d2) {
							return Double.compare(d1.getMinScaleDenom(), d2.getMinScaleDenom());
						}});

					DynamicStyle dynamicStyle = dynamicStyles.get(0);
					Style style = dynamicStyle.getStyle();
					if(style != null){
						// A copy is returned because determineStyles mutates the point style
						// afterwards.
						return new Style(style);
					}
				}
			}
		}

		// Null when the package, either list, or the chosen style is missing; callers then
		// substitute a default.
		return null;
	}

	@Override
	public void routeChanged() {
		generateFeatures();
	}

	private void generateFeatures() {
		List<DisplayableFeature> features = new LinkedList<DisplayableFeature>();

		LineString routeLine = routeKeeper.getRouteLine();
		// A line needs at least two points, so a route with a single fix shows only its points.
		if(routeLine != null && routeLine.getPoints().size() >= 2){
			String routeName = routeKeeper.getRouteName();
			if(routeName == null){
				routeName = "Captured Route";
			}
			
			features.add(new RouteLineFeature(routeLine, routeLineStyle, routeName));
		}

		List<RoutePoint> routePoints = routeKeeper.getRoutePoints();
		if(routePoints != null && !routePoints.isEmpty()){
			for(RoutePoint routePoint : routePoints){
				// Each point gets its own copy so that its label does not overwrite the label of
				// another point.
				Style routeStyle = new Style(routePointStyle);
				// For example, three media items give the label "3", while a null or empty list
				// gives an empty label.
				routeStyle.setLabelExpression(routePoint.getMediaItems() != null && !routePoint.getMediaItems().isEmpty() ? Integer.valueOf(routePoint.getMediaItems().size()).toString() : "");
				features.add(new RoutePointFeature(routePoint.getPoint(), routeStyle, routePoint.getName()));
			}
		}

		// Replaces the previous feature set entirely rather than merging into it.
		setFeatures(features);
	}

	@Override
	public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred)
	{
		RenderStatus status = super.drawUncacheable(canvas, mapViewInvalidator, when, deferred);
		
		// Labels are gathered while super draws and are rendered afterwards, only when any were
		// deferred.
		if(!deferred.getLabels().isEmpty()){
			renderDeferredLabels(canvas.getMapViewport(), canvas.getCanvas(), deferred.getLabels());
		}
		
		return status;
	}
}
