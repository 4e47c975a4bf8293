/*
 * Feature overlay that shows a list of portfolio file records supplied by the caller rather than
 * loading features for the viewport. setPortfolioFiles stores the list, and fetchFeatures returns
 * that same list whatever viewport, cache flags or other overlays are passed, so the overlay has
 * no features until the list is set. Each instance takes a random UUID string as its identifier,
 * its features are not clipped at the map bounds, and it asks for the view envelope intersection
 * check.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature;

import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.productx.portfolios.FilePO;

public class PortfolioFilesOverlay extends FeaturesOverlay<FilePO> {
	private List<FilePO> portfolioFiles = null;

	public PortfolioFilesOverlay() {
		super(UUID.randomUUID().toString());
	}

	public void setPortfolioFiles(List<FilePO> portfolioFiles) {
		this.portfolioFiles = portfolioFiles;
	}

	@Override
	public List<FilePO> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
		return portfolioFiles;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		return false;
	}

	@Override
	public String getFeatureName() {
		return "File";
	}

	@Override
	@ScriptCallable
	public Image getIcon() {
		return new Image(new Resource("files.png"));
	}

	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "portfolio_files_overlay";
	}
}
