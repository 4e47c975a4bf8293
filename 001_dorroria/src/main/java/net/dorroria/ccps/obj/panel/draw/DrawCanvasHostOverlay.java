/*
 * Keeps an in-memory list of drawn features for a draw canvas and serves them to the map's feature
 * overlay machinery. The constructor registers the overlay as the canvas's host, so the canvas's
 * add, edit, cancel and remove calls arrive here. Adding or removing a feature converts its
 * geometry into the SRS of the displayed map viewport and then invalidates the overlay so it
 * redraws. The list is guarded by synchronizing on the list itself, and fetchFeatures hands out a
 * copy. Hit testing builds a small envelope around a screen click and returns the features whose
 * geometry intersects it.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

/**
 * An overlay that maintains a set of DrawCanvasFeatures for a draw canvas.
 */
public class DrawCanvasHostOverlay extends FeaturesOverlay<DrawCanvasFeature> implements DrawCanvasHost {

	/**
	 * Holds the stored features and also serves as the lock object for every synchronized block in
	 * this class.
	 */
	private List<DrawCanvasFeature> features;

	public DrawCanvasHostOverlay(DrawCanvas drawCanvas) {
		// A random UUID gives each overlay instance a distinct id.
		super(UUID.randomUUID().toString());
		drawCanvas.setDrawCanvasHost(this);
		features = new LinkedList<DrawCanvasFeature>();
	}
	
	@Override
	public Collection<DrawCanvasFeature> fetchFeatures(MapViewport viewport, boolean refreshCache, boolean killCache, List<Overlay> parentOverlays) {
		// The copy is taken under the lock, so the caller can iterate it while other threads add
		// or remove features.
		Collection<DrawCanvasFeature> clonedFeatures = new LinkedList<DrawCanvasFeature>();
		synchronized (features) {
			clonedFeatures.addAll(features);
		}
		return clonedFeatures;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		return true;
	}

	public void clearAllFeatures() {
		synchronized (features) {
			features.clear();
		}
		invalidateOverlay();
	}

	@Override
	public void addDrawCanvasFeature(DrawCanvasFeature feature) {
		// Conversion runs outside the lock and replaces the feature's geometry in place before the
		// feature is stored.
		convertFeatureGeometry(feature);
		synchronized (features) {
			features.add(feature);
		}
		invalidateOverlay();
	}


	@Override
	public void editDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		// The feature is added again with its geometry converted; there is no lookup by id here,
		// unlike removal.
		addDrawCanvasFeature(activeFeature);
	}

	@Override
	public void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		addDrawCanvasFeature(activeFeature);
	}

	@Override
	public DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature) {
		// A null selection returns null without invalidating the overlay.
		if(currentlySelectedFeature != null) {
			DrawCanvasFeature feature = null;
			synchronized (features) {
				Iterator<DrawCanvasFeature> iter = features.iterator();
				while(iter.hasNext()) {
					DrawCanvasFeature candidate = iter.next();
					// Matches by id and stops at the first match, so only one entry is removed
					// even if several share an id.
					if(candidate.getId().equals(currentlySelectedFeature.getId())) {
						iter.remove();
						feature = candidate;
						break;
					}
				}
			}
			if (feature != null) {
				// The removed feature's geometry is converted to the current viewport SRS before
				// it is returned to the caller.
				convertFeatureGeometry(feature);
			}
			// The overlay is invalidated even when no feature matched and null is returned.
			invalidateOverlay();
			return feature;
		}
		return null;
	}
	
	/**
	 * Builds a new BufferedGeometry whose geometry is converted to the current viewport SRS and
	 * whose buffer value is kept. A displayed map panel with a current map view is required,
	 * because this method has no null check for them.
	 */
	public static void convertFeatureGeometry(DrawCanvasFeature feature) {
		BufferedGeometry bufGeomOrig = feature.getBufferedGeometry();
		Geometry geomOrig = bufGeomOrig.getGeometry();
		BufferedGeometry bufGeomConv = new BufferedGeometry(Converter.convert(
				geomOrig, MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().getSrs()), 
				bufGeomOrig.getBuffer());
		feature.setBufferedGeometry(bufGeomConv);
	}

	@Override
	public List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y) {
		// The live list is passed, and getFeatureIds locks on it while it scans.
		return getFeatureIds(x, y, features);
	}
	
	public static List<DisplayableFeature> getFeatureIds(float x, float y, List<DrawCanvasFeature> features) {
		//Checks if x,y click is close to a displayed feature
		//The screen click point is converted into the first feature's coordinate system
		List<DisplayableFeature> disFeatures = new LinkedList<DisplayableFeature>();
		if(features != null && features.size() > 0) {
			// The click is converted into the first feature's SRS only, so the other features are
			// expected to share that SRS.
			SRS toSRS = features.get(0).getBufferedGeometry().getGeometry().getSrs();
			// For example, a click at (100.7, 50.2) is truncated to (100, 50), giving corners
			// (100-B, 50-B) and (100+B, 50+B), where B is the buffer.
			int clickBuffer = EditPointFeature.EDIT_BUFFER_PIXELS;
			PointD convertedPoint1;
			PointD convertedPoint2;
			if (toSRS.equals(SRS.SCREEN_PIXELS)) {
				convertedPoint1 = new PointD((int) x - clickBuffer, (int) y - clickBuffer);
				convertedPoint2 = new PointD((int) x + clickBuffer, (int) y + clickBuffer);
			} else {
				// Without a map view, the pixels cannot be converted, so an empty list is
				// returned.
				if (MapPanel.getDisplayedMapPanel().getCurrentMapView() == null) {
					return disFeatures;
				}
				MapViewportD mapViewport = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport();
				// The corners are converted with the viewport, but the envelope is labelled with
				// toSRS. This matches after convertFeatureGeometry has put the features in the
				// viewport SRS.
				convertedPoint1 = mapViewport.fromPixels((int) x - clickBuffer, (int) y - clickBuffer, null);
				convertedPoint2 = mapViewport.fromPixels((int) x + clickBuffer, (int) y + clickBuffer, null);
			}

			Envelope mapPoint = new Envelope(toSRS, convertedPoint1.x, convertedPoint1.y, convertedPoint2.x, convertedPoint2.y);
			synchronized (features) {
				for (DrawCanvasFeature feature : features) {
					Geometry geometry = feature.getBufferedGeometry().getGeometry();
					if(geometry instanceof LineString) {
						// A line string is tested by its bounding envelope, so a click anywhere
						// inside that box counts as a hit.
						geometry = geometry.getEnvelope();
					}
					if (mapPoint.intersects(geometry)) {
						disFeatures.add(feature);
					}
				}
			}
		}
		return disFeatures;
	}

	@Override
	public List<DrawCanvasFeature> getDrawCanvasFeatures() {
		// Returns the live list, not a copy; code that iterates it should synchronize on it as
		// this class does.
		return features;
	}

	@Override
	public void clearAllDrawCanvasFeatures() {
		clearAllFeatures();
	}

	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	public DrawCanvasHost.PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode drawMode) {
		return null;
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		// A fixed endpoint name exposed to scripts.
		return "draw_canvas_host";
	}
}
