/*
 * Adapts features from a Feature3DOverlay into the 3D engine's Feature3D models. fetchFeatures
 * asks the overlay for the features in a bounding box and converts each geometry to EPSG:4326. It
 * copies GeoPackage attribute data into an ordered map, wraps the style, and builds a polygon,
 * line or point model positioned on the context's globe ellipsoid. The overlay also holds the
 * Cancellable that fetchFeatures polls, and getLayerIdentifier delegates to it.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Feature3DAPI;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.Feature3D;
import net.dorroria.map3d.models.FeatureLine3D;
import net.dorroria.map3d.models.FeaturePolygon3D;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

public class CCPSFeature3DAPI implements Feature3DAPI {
    /**
     * Multiplier that turns the degree values of EPSG:4326 coordinates into radians before they
     * are passed to Geodetic3d; heights are never scaled by it.
     */
    private static final double degreesToRadians = 0.01745329238474369;

    private Feature3DOverlay overlay;

    public CCPSFeature3DAPI(Feature3DOverlay overlay){
        this.overlay = overlay;
    }


    @Override
    public void cancel() {
        // Cancels the shared CancelledOp cancellable, if one is set, not the one that
        // setCancellable stores on the overlay.
        if(CancelledOp.getCancellable() != null) {
            CancelledOp.getCancellable().cancel();
        }
    }

    @Override
    public void setCancellable(Cancellable cancel3D) {
        // Stored on the overlay, which is where fetchFeatures reads it back to decide whether to
        // abandon the fetch.
        overlay.setCancellable(cancel3D);
    }

    @Override
    public List<Feature3D> fetchFeatures(Rectangle bbox, final Viewport viewport) {

        List<DisplayableFeature> features = null;


        features = overlay.fetch3DFeatures(bbox, viewport);

        // One globe is used for every geodetic-to-cartesian conversion in this call, including
        // those inside generatePoints.
        Ellipsoid globe = Context.getInstance().getGlobe();
        Vector3d vect = null;

        List<Feature3D> features3d = new ArrayList<>();

        if (features != null) {

            int count = 0;

            // Cancellation is checked before the loop, on every feature and once after the loop;
            // any hit discards the partial list and returns null.
            if(overlay.getCancellable() != null && overlay.getCancellable().isCancelled()){
                return null;
            }

            for (DisplayableFeature feat : features) {

                if(overlay.getCancellable() != null && overlay.getCancellable().isCancelled()){
                    return null;
                }

                BufferedGeometry buff = feat.getBufferedGeometry();

                Geometry geom = buff.getGeometry();

                // LinkedHashMap keeps data entries in the order the GeoPackage feature returned
                // them; a repeated name keeps the last value, and non-GeoPackage features get an
                // empty map.
                Map<String, String> dataMap = new LinkedHashMap<>();

                // Converting to EPSG:4326 puts the coordinates in degrees, which the radian
                // scaling below depends on.
                geom = Converter.convert(geom, SRS.EPSG4326);

                if(feat instanceof GeoPackageFeature) {
                    List<GeoPackageFeatureData> featData = ((GeoPackageFeature) feat).getData(false, null, false);

                    for(GeoPackageFeatureData dataObj : featData){
                        dataMap.put(dataObj.getDataName(), dataObj.getDataValue());
                    }
                }

                CCPSFeature3DStyle style = new CCPSFeature3DStyle(feat.getStyle());

                if (geom instanceof MultiGeometry) {
                    // multi geometries are skipped
                    System.out.println();

                } else if (geom instanceof Polygon) {
                    List<Vector3d> polygonPoints = generatePoints(geom, globe);

                    Point centroid = geom.getCentroid();


                    // Coordinate index 1 is scaled into the first Geodetic3d argument and index 0
                    // into the second, with the height at index 2 used unchanged.
                    Geodetic3d centCoord = new Geodetic3d(degreesToRadians * centroid.getCoordinates()[1],
                            degreesToRadians * centroid.getCoordinates()[0],
                            centroid.getCoordinates()[2]);

                    Vector3d cent3d = globe.toVector3d(centCoord);

                    FeaturePolygon3D featPoly = new FeaturePolygon3D(feat, cent3d, polygonPoints, null, dataMap, style);
                    featPoly.index = count++;

                    features3d.add(featPoly);


                } else if (geom instanceof LineString) {

                    List<Vector3d> linePoints = generatePoints(geom, globe);

                    FeatureLine3D featLine = new FeatureLine3D(feat, linePoints, dataMap, style);
                    featLine.index = count++;

                    features3d.add(featLine);

                } else {
                    // Any other geometry is treated as a single position made of its first three
                    // coordinates.
                    Geodetic3d geodCoord = new Geodetic3d(degreesToRadians * geom.getCoordinates()[1],
                            degreesToRadians * geom.getCoordinates()[0], geom.getCoordinates()[2]);
                    vect = globe.toVector3d(geodCoord);

                    Feature3D feature3d = new Feature3D(feat, vect, dataMap, style);
                    feature3d.index = count++;

                    features3d.add(feature3d);


                }

            }
        }

        if(overlay.getCancellable() != null && overlay.getCancellable().isCancelled()){
            return null;
        }

        return features3d;
    }

    /**
     * Reads the flat coordinate array as x, y, z triples; 9 values give 3 vectors, and values past
     * the last full triple are ignored.
     */
    private List<Vector3d> generatePoints(Geometry geom, Ellipsoid globe) {
        double[] coords = geom.getCoordinates();
        List<Vector3d> points = new ArrayList<>();
        for (int cInd = 0; cInd < coords.length / 3; cInd++) {
            double z = coords[cInd * 3 + 2];
            Geodetic3d coord = new Geodetic3d(degreesToRadians * coords[cInd * 3 + 1], degreesToRadians * coords[cInd * 3], coords[cInd * 3 + 2]);
            Vector3d vectPoly = globe.toVector3d(coord);
            points.add(vectPoly);
        }

        return points;
    }


    @Override
    public String getLayerIdentifier() {
        return overlay.getLayerIdentifier();
    }
}
