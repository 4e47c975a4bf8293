/*
 * A map overlay whose features come from a KML or KMZ file, parsed on a background thread started
 * by the constructor. The parser's callback adds features to a list under a lock on the class
 * object, and that lock is shared by every overlay instance. fetchFeatures reads the same list
 * under the same lock. Until parsing delivers features, fetch returns null. A script-set selection
 * function is stored and pushed both to features already present and to features that arrive
 * later.
 */
package net.dorroria.ccps.kml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

public class KmlFeatureOverlay extends FeaturesOverlay<KmlFeature> {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private Collection<KmlFeature> kmlFeatures;
	private ZipFile kmzFile;
	private String kmlLocation;
	private String featuredSelectedFunctionId;

	public KmlFeatureOverlay(String kmlLocation) {
		super(UUID.randomUUID().toString());
		this.kmlLocation = kmlLocation; 
		setDrawGeoImages(true);
		File kmlFile = new File(kmlLocation);
		// The file name must contain a dot. Without one, lastIndexOf returns -1 and substring
		// throws. A document name found during parsing later replaces this title.
		setOverlayTitle(kmlFile.getName().substring(0,(kmlFile).getName().lastIndexOf('.')));
		setOverlayDescription(kmlFile.getName());
		parseKmlFile();
	}

	private void parseKmlFile() {
		File kmlFile = new File(kmlLocation);
		if (kmlFile.exists() && kmlFile.isFile()) {
			KmlParsingThread thread = new KmlParsingThread(kmlFile, new KmlParsingThread.KmlFeaturesParsedCallback() {
				
				@Override
				public void kmlDocName(String name) {
					setOverlayTitle(name);
				}
				
				@Override
				public void featuresParsed(List<KmlFeature> kmlFeatures, List<Schema> schemas) {
					// The list is created lazily, so it stays null until the first batch arrives.
					// The stored function id is applied here so features parsed after
					// setFeatureSelectedFunction still get it.
					synchronized (KmlFeatureOverlay.class) {
						if(KmlFeatureOverlay.this.kmlFeatures == null)
							KmlFeatureOverlay.this.kmlFeatures = new ArrayList<KmlFeature>();
						KmlFeatureOverlay.this.kmlFeatures.addAll(kmlFeatures);
						if (featuredSelectedFunctionId != null) {
							for (KmlFeature kmlFeature : kmlFeatures) {
								kmlFeature.setFeatureSelectedFunction(featuredSelectedFunctionId);
							}
						}
					}
				}
				
				@Override
				public void parsingComplete() {
					// A redraw is triggered only on success. The failure callback leaves the
					// overlay empty.
					invalidateOverlay();
				}
				
				@Override
				public void parsingFailed() {
				}

				@Override
				public void doBeforeParse() {
				}
			});
			thread.start();
		}
	}

	@Override
	public Collection<KmlFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> cacheForOverlays) {
		// Only the cacheable pass returns features. The live list itself is handed back, not a
		// copy, and it is null before parsing finishes or after cleanup.
		if (cacheable) {
			Collection<KmlFeature> features;
			synchronized (KmlFeatureOverlay.class) {
				features = kmlFeatures;
			}
            return features;
        }else{
        	return null;
        }		
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}
	
	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		return false;
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Clearing and nulling under the lock keeps a late parser callback from mixing with a
		// teardown in progress.
		synchronized (KmlFeatureOverlay.class) {
			if (kmlFeatures != null) {
				kmlFeatures.clear();
				kmlFeatures = null;
			}
		}
		if(kmzFile!=null){
			try {
				kmzFile.close();
			} catch (IOException e) {
				LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", e);
			}
		}
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "KML";
	}

	@Override
	@ScriptCallable
	public String getLayerName() {
		return kmlLocation;
	}

	@ScriptCallable
	public void setFeatureSelectedFunction(String functionId) {
		this.featuredSelectedFunctionId = functionId;
		synchronized (KmlFeatureOverlay.class) {
			// A null id is stored but not pushed to existing features, so their previous function
			// stays set.
			if (kmlFeatures != null && functionId != null) {
				for (KmlFeature kmlFeature : kmlFeatures) {
					kmlFeature.setFeatureSelectedFunction(functionId);
				}
			}
		}
	}
	
}
