/*
 * Wraps a decoded Mapbox vector tile and turns its layers into feature lists keyed by layer name.
 * getFeatures scales each geometry's tile-local coordinates into the tile envelope, converts it
 * from JTS into the map's own geometry type in the source SRS, and reprojects it into the target
 * SRS. It then builds each feature from the layer's style, a feature id and, if asked, the
 * attributes. Scaled values are written into the Coordinate objects that each JTS geometry's
 * getCoordinates returns.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JtsToWesGeometryConverterV2;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class MapBoxVectorTile implements VectorTile {

    /**
     * Decoded tile that getFeatures reads its layers from; getLayerNames treats null as having no
     * layers.
     */
    private JtsMvt mapBoxVectorTile;
    private int id = -1;

    public MapBoxVectorTile(int id, JtsMvt mapBoxVectorTile) {
        this.id = id;
        this.mapBoxVectorTile = mapBoxVectorTile;
    }

    public JtsMvt getMapBoxVectorTile() {
        return mapBoxVectorTile;
    }

    public void setMapBoxVectorTile(JtsMvt mapBoxVectorTile) {
        this.mapBoxVectorTile = mapBoxVectorTile;
    }

    /**
     * Returns an insertion-ordered map, so callers see layers in the chosen order; the map is
     * empty when the tile has no layer list.
     */
    @Override
    public LinkedHashMap<String, List<GeoPackageVectorTileFeature>> getFeatures(
            Envelope tileBounds
            , Style globalStyle
            , SRS fromSrs
            , SRS toSrs
            , Map<String, Style> layerStyles
            , boolean storeAttributes
            , List<String> layerOrder) {

        // The envelope's top-left corner (minX, maxY) is the tile origin, and its width and height
        // scale the tile's extent grid.
        Double top = tileBounds.getMaxY();
        Double left = tileBounds.getMinX();
        Double height = tileBounds.getHeight();
        Double width = tileBounds.getWidth();

        LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap = new LinkedHashMap<>();

        if (mapBoxVectorTile.getLayers() != null) {
            List<JtsLayer> layers = new ArrayList<>();
            // A null or empty layerOrder takes every layer in tile order; otherwise names with no
            // matching layer in the tile are dropped.
            if (layerOrder == null || layerOrder.isEmpty()) {
                layers.addAll(mapBoxVectorTile.getLayers());
            } else {
                for (String layer : layerOrder) {
                    JtsLayer mvtLayer = mapBoxVectorTile.getLayer(layer);
                    if (mvtLayer != null) {
                        layers.add(mvtLayer);
                    }
                }
            }

            for (JtsLayer layer : layers) {
                List<GeoPackageVectorTileFeature> features = new ArrayList<>();

                // A layer style replaces the global one whenever its name is a key, even when the
                // mapped style is null.
                Style featureStyle = globalStyle;
                if ((layerStyles != null) && layerStyles.containsKey(layer.getName())) {
                    featureStyle = layerStyles.get(layer.getName());
                }

                if (layer.getGeometries() != null) {

                    for (Geometry geom : layer.getGeometries()) {
                        if (geom != null) {
                            for (Coordinate coordinate : geom.getCoordinates()) {
                                // Example: extent 4096, x 2048, left 10 and width 2 give 10 + 0.5
                                // * 2 = 11.
                                coordinate.x = left + coordinate.x / layer.getExtent() * width;

                                /*Invert Y*/
                                coordinate.y = top - coordinate.y / layer.getExtent() * height;
                            }

                            // The scaled coordinates are still in the source SRS, so the converted
                            // geometry is labelled with fromSrs before being reprojected to toSrs.
                            net.dorroria.ccps.obj.panel.map.geometry.Geometry convertedGeom = JtsToWesGeometryConverterV2.convert(geom, fromSrs.toString());
                            convertedGeom.setSrs(fromSrs);

                            BufferedGeometry geometry = new BufferedGeometry(convertedGeom);
                            if (geometry != null) {
                                geometry.setGeometry(Converter.convert(geometry.getGeometry(), toSrs));
                            }

                            if (convertedGeom instanceof Point) {
                                // Points get a 6-unit buffer measured in pixels rather than map
                                // units.
                                geometry.setBuffer(6.0);
                                geometry.setBufferInPixels(true);
                            }

                            LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<>();

                            // A random UUID is the fallback when the user data holds no non-null
                            // value under ID_KEY; VectorTileUtil.decodeBytes passes ID_KEY to its
                            // tag converter as the key for feature ids.
                            String id = UUID.randomUUID().toString();
                            if (geom.getUserData() != null && geom.getUserData() instanceof Map) {
                                Map<String, Object> userData = (Map) geom.getUserData();
                                if (userData.containsKey(VectorTileUtil.ID_KEY) && userData.get(VectorTileUtil.ID_KEY) != null) {
                                    id = userData.get(VectorTileUtil.ID_KEY).toString();
                                }
                            }

                            // Every user-data entry, including the ID_KEY one, is stored under its
                            // lower-cased key with its value as a string (null stays null), so two
                            // keys that differ only by case keep the later entry.
                            if (storeAttributes) {
                                if (geom.getUserData() != null && geom.getUserData() instanceof Map) {
                                    Map<String, Object> userData = (Map) geom.getUserData();
                                    for (Map.Entry<String, Object> entry : userData.entrySet()) {
                                        GeoPackageFeatureData featureData
                                                = new GeoPackageFeatureData(
                                                        entry.getKey(),
                                                        entry.getValue() == null ? null : entry.getValue().toString());
                                        featureData.setEditable(false);
                                        data.put(entry.getKey().toLowerCase(), featureData);
                                    }
                                }
                            }

                            GeoPackageVectorTileFeature feature
                                    = new GeoPackageVectorTileFeature(
                                            id
                                            , layer.getName()
                                            , featureStyle
                                            , geometry
                                            , data);
                            feature.setFeatureClass(layer.getName());
                            // The title pairs the layer name with the feature id chosen above.
                            feature.setTitleData(new GeoPackageFeatureData(layer.getName(), id));
                            features.add(feature);
                        }
                    }
                }

                // A layer with no geometries still gets an entry, holding an empty list.
                featuresMap.put(layer.getName(), features);
            }
        }

        return featuresMap;
    }

    /**
     * @return the id
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the layerNames
     */
    @Override
    public LinkedHashSet<String> getLayerNames() {
        // A new set is built on each call, and it follows the key order of getLayersByName.
        if (mapBoxVectorTile != null) {
            return new LinkedHashSet(mapBoxVectorTile.getLayersByName().keySet());
        }

        return new LinkedHashSet();
    }
}
