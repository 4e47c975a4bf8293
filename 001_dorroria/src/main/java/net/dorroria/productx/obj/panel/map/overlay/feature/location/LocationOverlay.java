/*
 * Exposes the locations held by the PXLocationFeatureSource singleton as a map overlay and lets
 * the draw canvas edit them. On construction the overlay hands itself to that source. Each fetch
 * rescales icon images to the current map scale and links each location back to this overlay. The
 * edit, cancel and remove callbacks re-fetch features for the displayed map panel's viewport and
 * match them to canvas features by id. Edit and cancel push the canvas geometry, converted to
 * EPSG:4326, into the matching draggable feature; remove hands a copy of its geometry to the
 * canvas and clears its drag location.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasHost;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DraggableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

/**
 * A location feature overlay.
 */
@SuppressWarnings("rawtypes")
public class LocationOverlay extends FeaturesOverlay<Feature> implements DrawCanvasHost {
	
	/**
	 * Shared singleton that supplies the locations; the constructor registers this overlay with
	 * it.
	 */
	private PXLocationFeatureSource pXLocationFeatureSource = PXLocationFeatureSource.getInstance();
	
	public LocationOverlay() {
		super(UUID.randomUUID().toString());
		pXLocationFeatureSource.setLocationOverlay(this);
	}

	/**
	 * Obtains locations from the PX location feature source.
	 */
	@Override
	public Collection<Feature> fetchFeatures(MapViewport mapViewport, boolean clipGeometries,
			boolean showMetadataBalloon, List<Overlay> zOrder) {
		// The loop below changes the style image scale of each returned feature, and the same
		// collection is then handed to the caller.
		Collection<Feature> locations = pXLocationFeatureSource.getLocations();
		for (Feature feature : locations) {
			if (feature.getStyle() != null && 
					feature.getStyle().getImage() != null) {
		        // scale icon size based on map scale 
				double zoomFactor = (1 - mapViewport.getScale() / mapViewport.getPreferredMapScales()[mapViewport.getPreferredMapScales().length - 1]);
				double imageScale = 0.4 + (0.6 * (zoomFactor * zoomFactor * zoomFactor * zoomFactor));
				feature.getStyle().setImageScale(imageScale);
			}
   
		}
		if (locations != null) {
			// Every feature from the source is cast to Location here, so a feature of any other
			// type makes fetchFeatures throw ClassCastException.
			for (Feature loc : locations) {
				((Location) loc).setParentOverlay(this);
			}
		}
		return locations;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		return false;
	}

	@Override
	public String getFeatureName() {
		return "Marker";
	}

	@Override
	public void clearAllDrawCanvasFeatures() {
		//do nothing.
	}

	@Override
	public void addDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		//do nothing
	}

	@Override
	public void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		// Cancel takes the same path as edit, so the canvas feature's current geometry is still
		// written to the matching location and its drag is finished.
		editDrawCanvasFeature(activeFeature);
	}

	@Override
	public void editDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		
		// get displayed location overlay
		Collection<Feature> features = fetchFeatures(MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(), true, true, null);
		// get location of displayed overlay that corresponds to the edited feature
		for (Feature feature : features) {
			if (feature instanceof DraggableFeature) {
				DraggableFeature dragged = (DraggableFeature)feature;
				// Every draggable feature with the canvas feature's id gets the converted geometry
				// first and dragFinished second, so the new location is in place before the drag
				// is closed.
				if (dragged.getId().equals(activeFeature.getId())) {
					dragged.dragLocationUpdated(Converter.convert(activeFeature.getBufferedGeometry().getGeometry(), SRS.EPSG4326));
					dragged.dragFinished();

				}
			}
		}
	}

	@Override
	public List<DrawCanvasFeature> getDrawCanvasFeatures() {
		this.invalidateOverlay();
		return null;
	}

	
	
	@Override
	public DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature) {

		// get displayed location overlay
		Collection<Feature> features = fetchFeatures(MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(), true, true, null);
		// get location of displayed overlay that corresponds to the edited feature
		if(features != null){
			for (Feature feature : features) {
				if (feature instanceof DraggableFeature) {
					DraggableFeature dragged = (DraggableFeature)feature;
					if (dragged != null && currentlySelectedFeature!=null && dragged.getId().equals(currentlySelectedFeature.getId())) {
						// A closed geometry opens in Region mode and an open one in Path mode; the
						// canvas gets a clone of the geometry, and the location's drag location is
						// then set to null. Only the first match is handled; with no match or a
						// null selection the method returns null.
						DrawCanvasFeature activeFeature = new DrawCanvasFeature(dragged.getBufferedGeometry().getGeometry().isClosed() ? DrawCanvasPanel.DrawMode.Region : DrawCanvasPanel.DrawMode.Path, null,dragged.getId());
						BufferedGeometry bg = new BufferedGeometry((Geometry) dragged.getBufferedGeometry().getGeometry().clone());
						activeFeature.setBufferedGeometry(bg);
						dragged.dragLocationUpdated(null);
						return activeFeature;
					}
				}
			}
		}
		return null;
	}
	
	
	@Override
	public List<DisplayableFeature> getDrawCanvasFeatureAt(float mapClickX, float mapClickY) {
		
		// A missing displayed map panel does not block picking; only the identifiability switch
		// returns null early.
		if(MapPanel.getDisplayedMapPanel()!= null && 
					MapPanel.getDisplayedMapPanel().isDisableFeatureIdentifiability()){
			return null;  //can't pick feature, turned off.
		}
		
		List<DisplayableFeature> dCFeatures = null;
		//find features near this map click.   
		List<DisplayableFeature> features = locateFeatures(mapClickX, mapClickY);
		
		if(features != null && features.size() > 0){
			dCFeatures = new ArrayList<DisplayableFeature>(features.size());
			for(DisplayableFeature df: features){
				if(!(df.getBufferedGeometry().getGeometry() instanceof Point))
						//don't drag point geometries for DC
					dCFeatures.add(df);
			}
		}
		
		return dCFeatures;
	}

	@Override
	public boolean locateFeaturesOnDown() {
		return true;
	}

	@Override
	@ScriptCallable
	public Image getIcon() {
		return new Image(new Resource("markers.png"));
	}

	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	public PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode mode) {
		return null;
	}
	
	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "px_location_overlay";
	}
	
}
