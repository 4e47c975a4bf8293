/*
 * Draws an OGC API Maps collection as a map overlay by turning the current viewport into one image
 * tile whose URL is a map request. Each getCurrentImageTile overload converts the viewport's pixel
 * corners into CRS coordinates through inherited scratch points. It then clamps them, builds the
 * request through getMapAPIUrl and getBbox, and stamps the tile with the URL as its id and the
 * current time. Drawing is enabled only when a MapsAPI was supplied.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.openapi.ogc.feature.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.maps.MapsAPI;
import net.dorroria.map3d.resources.Cancellable;

public class MapOverlayOpenAPI extends WMSOverlay {

    private MapsAPI mapsAPI;
    private CollectionInfo collectionInfo;
    private String currentStyle;
    private String currentFormat;
    private String identifier;
    protected Map<String, VectorStyle> cachedFeatureStyles = new HashMap<>();
    protected Set<String> cachedIgnoredFeatureStyles = new HashSet<>();
    public Cancellable cancel3D;
    int lastWidth = -1;
    int lastHeight = -1;

    public MapOverlayOpenAPI(String identifier, MapsAPI mapsAPI) {
        this.mapsAPI = mapsAPI;
        this.identifier = identifier;
    }

    public MapOverlayOpenAPI(String identifier, CollectionInfo collectionInfo, MapsAPI mapsAPI) {
        this.mapsAPI = mapsAPI;
        this.collectionInfo = collectionInfo;
        this.identifier = identifier;
    }

    protected String getMapAPIUrl(MapViewport viewport, int width, int height) {
        SRS srs = viewport.getSrs();
        String bbox = getBbox(viewport, srs);
        // The request carries the collection id, the viewport SRS display string, the bbox string,
        // the pixel size, the current format and style fields, the refresh rate and "png" as the
        // image type.
        return this.mapsAPI.getMapRequest(null, collectionInfo.getId(), viewport.getSrs().getDisplayString(), bbox, width, height, false, currentFormat, currentStyle, getRefreshRateSeconds(), "png", null);
    }

    @Override
    protected ImageTile getCurrentImageTile(MapViewport viewport, int width, int height) throws UnsupportedEncodingException {
        // The bottom-right pixel corner is set to the requested image size so that its CRS point
        // is the far corner of the tile; the top-left pixel point keeps whatever value the parent
        // holds.
        brPixelBounds.set(width, height);
        PointD p1 = viewport.fromPixels(tlPixelBounds, tlCrsBounds);
        PointD p2 = viewport.fromPixels(brPixelBounds, brCrsBounds);

        // Min and max are taken so the envelope is valid whichever way the y axis runs; for
        // example p1 = (0, 100) and p2 = (50, 20) give minX 0, minY 20, maxX 50 and maxY 100.
        double minX = Math.min(p1.x, p2.x);
        double minY = Math.min(p1.y, p2.y);
        double maxX = Math.max(p1.x, p2.x);
        double maxY = Math.max(p1.y, p2.y);

        Envelope bounds = new Envelope(viewport.getSrs(), minX, minY, maxX, maxY);

        PointD tl = new PointD();
        tl.x = Math.max(tlCrsBounds.x, bounds.minX);
        tl.y = Math.min(tlCrsBounds.y, bounds.maxY);
        PointD br = new PointD();
        br.x = Math.min(brCrsBounds.x, bounds.maxX);
        br.y = Math.max(brCrsBounds.y, bounds.minY);
        ImageTile imageTile = new ImageTile();
        imageTile.setImageUrl(getMapAPIUrl(viewport, width, height));
        // The request URL doubles as the tile id, so two tiles built from identical requests get
        // equal ids.
        imageTile.setId(imageTile.getImageUrl());
        // The envelope takes minX, minY, maxX, maxY, so the left x and top y come from tl and the
        // right x and bottom y come from br.
        imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
        imageTile.setTimestamp(System.currentTimeMillis());
        return imageTile;
    }

    @Override
    protected ImageTile getCurrentImageTile(MapViewport viewport, int width, int height, List<WMSOverlay> overlaysToDraw) throws UnsupportedEncodingException {
        brPixelBounds.set(width, height);
        // The returned points are not used; the converted corners are read back from tlCrsBounds
        // and brCrsBounds.
        viewport.fromPixels(tlPixelBounds, tlCrsBounds);
        viewport.fromPixels(brPixelBounds, brCrsBounds);

        // Clamp to the projection's full extent
        Envelope bounds = viewport.getSrs().getProjectionInfo().getBounds();

        // For example, a top-left CRS x of -200 against a minimum of -180 becomes -180, and a top
        // y of 100 against a maximum of 90 becomes 90.
        PointD tl = new PointD();
        tl.x = Math.max(tlCrsBounds.x, bounds.minX);
        tl.y = Math.min(tlCrsBounds.y, bounds.maxY);
        PointD br = new PointD();
        br.x = Math.min(brCrsBounds.x, bounds.maxX);
        br.y = Math.max(brCrsBounds.y, bounds.minY);
        ImageTile imageTile = new ImageTile();
        imageTile.setImageUrl(getMapAPIUrl(viewport, width, height));
        imageTile.setId(imageTile.getImageUrl());
        imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
        imageTile.setTimestamp(System.currentTimeMillis());
        return imageTile;
    }

    private String getBbox(MapViewport mapViewport, SRS srs) {
        StringBuilder bboxBuilder = new StringBuilder();
        MapView mv = mapViewport.getMapView();
        PointD ul = new PointD();
        PointD lr = new PointD();
        // The corners come from the full map view size, not from the width and height of the tile
        // request.
        mapViewport.fromPixels(0,0, ul);
        mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);
        ul = Converter.convert(mapViewport.getSrs(), srs, ul);
        lr = Converter.convert(mapViewport.getSrs(), srs, lr);
        // With ul = (10, 50) and lr = (20, 40), EPSG:4326 gives "40.0,10.0,50.0,20.0" with y
        // written first, and any other SRS gives "10.0,40.0,20.0,50.0".
        if (mapViewport.getSrs().equals(SRS.EPSG4326)) {
            bboxBuilder.append(lr.y).append(",").append(ul.x).append(",").append(ul.y).append(",").append(lr.x);
        } else {
            bboxBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
        }
        return bboxBuilder.toString();
    }

    @Override
    public String getLayerUUID() {
        return null;
    }

    @Override
    protected boolean getShouldDraw() {
        // An overlay built without a MapsAPI never draws.
        return mapsAPI != null;
    }
}
