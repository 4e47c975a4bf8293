/*
 * Builds a map feature from a parsed ground overlay: its LatLonBox becomes the geometry and its
 * icon becomes an image style. The feature has no title, so it is never displayable and is drawn
 * only as a geo-image, not as a selectable item.
 */
package net.dorroria.ccps.kml;

import java.io.File;

import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class GroundOverlayFeature extends KmlFeature {

    public GroundOverlayFeature(GroundOverlay groundOverlay, File kmlFile) {
    	if(groundOverlay.getLatLonBox()!=null)
    		featureGeometry = new BufferedGeometry(groundOverlay.getLatLonBox());
    	// The icon itself is assumed to be non-null. Relative hrefs become kmz URIs into the
    	// archive, and http(s) hrefs pass through unchanged. Region level-of-detail pixel limits
    	// are copied to the image only when both Region and LevelOfDetail exist.
    	if(groundOverlay.getIcon().getHREF()!=null){
			Image image = new Image(new ExternalUrl(KmzImageRetriever.constructURI(kmlFile,groundOverlay.getIcon().getHREF()), false));
			if(groundOverlay.getRegion()!=null && groundOverlay.getRegion().getLevelOfDetail()!=null){
				int minLodPixels = groundOverlay.getRegion().getLevelOfDetail().getMinLodPixels();
				int maxLodPixels = groundOverlay.getRegion().getLevelOfDetail().getMaxLodPixels();
				image.setMinLodPixels(minLodPixels);
				image.setMaxLodPixels(maxLodPixels);
			}
    		featureStyle = new Style(image);
    	}
    }

	@Override
	public boolean isDisplayable() {
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public boolean shouldDrawGeoImage() {
		return true;
	}

	@Override
	public CharSequence getSummary() {
		return getTitle();
	}

}
