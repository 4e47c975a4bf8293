package net.dorroria.ccps.geopackage;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeatureLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.openapi.ogc.dcs.CacheableKey;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Loads GeoPackage features that lie in the visible map area and decrypts each row into
 * displayable features.
 */
public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();
    
    /**
     * Returns null if the operation is cancelled while rows are read. On SQLException, the error
     * is logged and the features decoded so far are returned. Rows that fail to decrypt are
     * skipped.
     */
    public List<DisplayableFeature> loadEncryptedData(GeoPackageDCSFeatureLayer geoPackageLayer, MapViewport mapViewport, GeoPackageFeatureOverviewOptions options, DCSRequest request, RSAPrivateKey key, Map<Integer, CacheableKey> keyMap) {
        List<DisplayableFeature> features = new ArrayList<>();

        SQLiteDatabase.CancellableQuery cancellable = null;

        String mimeTypeConf = geoPackageLayer.getDataColumns().getColumnMimeType("confidentiality");
        String mimeTypeStructure = geoPackageLayer.getDataColumns().getColumnMimeType("structure");
        String mimeTypeData = geoPackageLayer.getDataColumns().getColumnMimeType("data");
        long start = System.currentTimeMillis();
        try (SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackage().getGeoPackageFile(), true)) {
            if (!geoPackageLayer.hasDataColumnsPopulated()) {
                geoPackageLayer.populateDataColumns(gpDatabase);
            }
            MapView mv = mapViewport.getMapView();
            PointD ul = new PointD();
            PointD lr = new PointD();
            mapViewport.fromPixels(0, 0, ul);
            mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

            Envelope mapSrsBounds = mapViewport.getSrs().getProjectionInfo().getBounds();

            // Clamp the visible area to the bounds of the map projection
            double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
            double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
            double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
            double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);

            // The clamped box is stored back as corners, upper-left (minX, maxY) and lower-right
            // (maxX, minY), so that both corners can be converted into the layer SRS.
            ul.x = minX;
            ul.y = maxY;
            lr.x = maxX;
            lr.y = minY;

            ul = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), ul);
            lr = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), lr);

            // Converting to another SRS can reorder the coordinates, so min and max are taken
            // again rather than read from the corner names.
            minX = Math.min(ul.x, lr.x);
            minY = Math.min(ul.y, lr.y);
            maxX = Math.max(ul.x, lr.x);
            maxY = Math.max(ul.y, lr.y);

            Envelope viewEnvelope = new Envelope(geoPackageLayer.getSRS(), minX, minY, maxX, maxY);

            StringBuilder query;

            GeoPackageExtensionInfo extensionInfo = geoPackageLayer.getGeoPackage().getExtensionInfo();
            // With the gpkg_ext_keys extension, rows hold a data blob plus a key_id instead of the
            // confidentiality, structure and data columns.
            boolean isSimplified = extensionInfo != null && extensionInfo.getExtensions().containsKey("gpkg_ext_keys");
            query = new StringBuilder((isSimplified ? " SELECT ft.data, ft.key_id FROM " : "SELECT ft.confidentiality, ft.structure, ft.data FROM ") + geoPackageLayer.getRtreeVirtualTableName() + " feature JOIN " + geoPackageLayer.getTableName() + " ft ON ft.rowid = feature.id");
                                                      
              
            // This is an R-tree overlap test: a feature matches when its box and the view overlap
            // on both axes. For example, a view x of 10..20 matches a feature x of 15..30 but not
            // 21..30.
            query.append(" WHERE feature.minx <= ").append(viewEnvelope.getMaxX()).append(" and feature.maxx >= ").append(viewEnvelope.getMinX()).append("");
            query.append("  and feature.miny <= ").append(viewEnvelope.getMaxY()).append(" and feature.maxy >= ").append(viewEnvelope.getMinY());

            cancellable = gpDatabase.cancellableRawQuery(query.toString(), null);
            long startTime = System.currentTimeMillis();

            // The cursor is registered as a monitor so that an outside cancel can interrupt the
            // query.
            try (SQLiteCursor cursor = cancellable.get()) {
                startTime = System.currentTimeMillis();
                if (CancelledOp.getCancellable() != null) {
                    CancelledOp.getCancellable().addMonitor(cancellable);
                }

                
                // Column indexes are looked up once here rather than for every row.
                Map<String, Integer> indexes = new HashMap<>();
                if (isSimplified) {
                    indexes.put("data", cursor.getColumnIndex("data"));
                    indexes.put("key_id", cursor.getColumnIndex("key_id"));
                } else {
                    indexes.put("confidentiality", cursor.getColumnIndex("confidentiality"));
                    indexes.put("structure", cursor.getColumnIndex("structure"));
                    indexes.put("data", cursor.getColumnIndex("data"));                    
                }
                       
                while (cursor.moveToNext()) {
                    GeoPackageDCSFeature feature = new GeoPackageDCSFeature();
                    if (isSimplified) {
                        feature.setData(cursor.getBlob(indexes.get("data")));
                        feature.setDekId(cursor.getInt(indexes.get("key_id")));
                    } else {
                        feature.setData(cursor.getBlob(indexes.get("data")));
                    }
                    
                    // The cancellation check runs once per row. Callers get null, not a partial
                    // list.
                    if (CancelledOp.isCancelled()) {
                        return null;
                    }
                    
                    List<DisplayableFeature> decryptedFeatures = getDecryptedFeature(mapViewport, geoPackageLayer, feature, request, mimeTypeConf, mimeTypeStructure, mimeTypeData, key, keyMap);
                    // A null result means decryption of this row failed and was already logged.
                    if (decryptedFeatures != null) {
                        features.addAll(decryptedFeatures);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        } finally {
            // Runs on success, cancel and error alike, so the monitor never outlives the query.
            if (cancellable != null && CancelledOp.getCancellable() != null) {
                CancelledOp.getCancellable().removeMonitor(cancellable);
            }
        }

        return features;
    }
    
    /**
     * Any exception is caught and logged so that one bad row does not stop the whole load.
     */
    private List<DisplayableFeature> getDecryptedFeature(MapViewport mapViewport, GeoPackageDCSFeatureLayer geoPackageLayer, GeoPackageDCSFeature feature, DCSRequest request, String mimeTypeConf, String mimeTypeStructure, String mimeTypeData, RSAPrivateKey key, Map<Integer, CacheableKey> keyMap) {
        try {

            return DCSDecrypter.getFeatures(geoPackageLayer.getIdentifier(), mapViewport.getSrs(), feature, request, key, keyMap);
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Unable to decrypt feature content", e);
            return null;
        }
    }
    
}
