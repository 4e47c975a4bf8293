/*
 * Renders vector tiles stored in a GeoPackage as map overlay tiles, looking each tile up by zoom
 * level, column and row through GeoPackageManager. A per-tile fetcher records the current zoom
 * level and lazily creates a blank, tile-sized bitmap that serves as the unavailable image. It
 * also stores the rendered bitmap and the tile's feature lists on the FeatureImageTile. Feature
 * attributes are loaded by grouping features per layer and querying either the layer's attribute
 * table or SQL built from related tables, then copying column values into each feature. Below the
 * highest tile matrix, drawing falls back to the superclass; from that level up, features are only
 * collected while the tile renders and are styled, thinned by marker spacing and drawn later in
 * drawFeatures.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileField;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileFormat;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.FeatureImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.BitmapWithFeatures;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;

public class GeoPackageVectorTileOverlay extends GeoPackageTileOverlay implements HasGeoPackageLayer, IdentifiableOverlay, StyleableOverlay {

    private final static Logger LOG = LoggerFactory.getLogger();

    /**
     * Held as the vector-specific layer type so that getInfoMap, getRelatedTables and
     * hasAttributesTables can be called without casts.
     */
    private GeoPackageVectorTileLayer geoPackageTileLayer;

    /**
     * Null until the first fetcher run creates it with that tile's matrix width and height; after
     * that it is reused for every tile that cannot be rendered.
     */
    private Bitmap emptyBitmap = null;

    /**
     * Keyed by column name only, so the index found in the first cursor that asks for a column is
     * returned for that column in every later query of this overlay.
     */
    private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();

    public GeoPackageVectorTileOverlay(WMTSCapabilities capabilities, GeoPackageVectorTileLayer geoPackageTileLayer) {
        super(capabilities, geoPackageTileLayer);
        this.geoPackageTileLayer = geoPackageTileLayer;
    }
    
    /**
     * Overridden as a no-op, so the superclass's style lookup never runs for this overlay.
     */
    @Override
    protected void getVectorStyle() {
    	// do nothing
    }
    
    @Override
    public GeoPackageTileLayer getGeoPackageTileLayer() {
        return geoPackageTileLayer;
    }

    @Override
    protected Runnable getImageTileFetcher(ImageTile imageTile) {
        return new GeoPackageImageTileFetcher(imageTile);
    }

    /**
     * Always builds a FeatureImageTile, which lets the fetcher attach feature lists to the tile;
     * layer, zoomLevel and quadTreeId are not used.
     */
    @Override
    protected ImageTile getImageTile(WMTSLayer layer, String tileMatrixSetId, String tileMatrixId, int zoomLevel, int curCol, int curRow, String quadTreeId) {
        return new FeatureImageTile(tileMatrixSetId, tileMatrixId, curCol, curRow);
    }

    /**
     * The same fetcher class serves both the Runnable and the Callable fetch paths.
     */
    @Override
    protected Callable<Void> getImageTileCallableFetcher(ImageTile imageTile) {
        return new GeoPackageImageTileFetcher(imageTile);
    }

    
    @Override
    protected String getWMTSFetchName() {
        return "GeoPackage " + geoPackageTileLayer.getIdentifier();
    }

    @ScriptCallable
    @Override
    public GeoPackageLayer getGeoPackageLayer() {
        return geoPackageTileLayer;
    }

    /**
     * Writes the inherited globalStyle field directly.
     */
    public void setGlobalStyle(Style globalStyle) {
        this.globalStyle = globalStyle;
    }

    private class GeoPackageImageTileFetcher extends WMTSOverlay.ImageTileFetcher {

        public GeoPackageImageTileFetcher(ImageTile imageTile) {
            super(imageTile);
        }

        @Override
        public synchronized void run() {
            // The tile matrix id doubles as the zoom level, e.g. "12" becomes 12; an id that is
            // not an integer throws NumberFormatException here.
            int zoomLevel = Integer.parseInt(imageTile.getTileMatrixId());
            VectorTile vectorTile = GeoPackageManager.getInstance().getVectorTile(geoPackageTileLayer, zoomLevel, imageTile.getCol(), imageTile.getRow(), getCurrentFormat(), isGzipped);
            // The zoom level recorded here is what renderBitmapFeatures and drawFeatures later
            // compare against the highest matrix.
            setCurrentZoomLevel(zoomLevel);
            // The blank bitmap is created before any unavailable() call in this method, so it
            // exists whenever the unavailable path asks for it.
            if (emptyBitmap == null) {
                TileMatrixSet tms = getTileMatrixSet(imageTile.getTileMatrixSetId());
                TileMatrixSet.TileMatrix tm = getTileMatrix(tms, imageTile);
                emptyBitmap = GraphicsFactory.createBitmap(tm.getTileWidth(), tm.getTileHeight());
            }
            if (vectorTile != null) {
                try {
                    BitmapWithFeatures bitmapWithFeatures = renderVectorTile(imageTile, vectorTile);
                    if (bitmapWithFeatures != null) {
                        // Storing the deferred and tile features on the tile is what drawFeatures
                        // reads when the tile is finally drawn at the highest zoom levels.
                        if (imageTile instanceof FeatureImageTile) {
                            ((FeatureImageTile) imageTile).setDefferedFeatures(bitmapWithFeatures.getDefferedFeatures());
                            ((FeatureImageTile) imageTile).setTileFeatures(bitmapWithFeatures.getTileFeatures());
                        }
                        updateImageTile(bitmapWithFeatures.getBitmap());
                    } else {
                        unavailable();
                    }
                } catch (IOException e) {
                    // A read failure is logged and the tile falls back to the unavailable image
                    // instead of propagating.
                    LOG.error(GeoPackageImageTileFetcher.class, e.getMessage(), e);
                    unavailable();
                }
            } else {
                unavailable();
            }
        }

        /**
         * Logs only when there is no fallback image and the device is online; otherwise the tile
         * is updated with the fallback image, which may be null.
         */
        private void unavailable() {
            Bitmap unavailableImage = getUnavailableImage();
            if (unavailableImage == null && NetworkStatus.getInstance().isOnline()) {
                LOG.error(GeoPackageVectorTileOverlay.class, "Failed to retrieve tile " + imageTile);
            } else {
                updateImageTile(unavailableImage);
            }
        }

    }

    /**
     * Returns null until a fetcher has created the blank bitmap.
     */
    @Override
    protected Bitmap getUnavailableImage() {
        return emptyBitmap;
    }

    /**
     * Attaches the layer's GeoPackage to each feature; a null list is ignored.
     */
    @Override
    protected void addFeatureInformation(List<GeoPackageVectorTileFeature> features) {
        if (features != null) {
            for (GeoPackageVectorTileFeature feature : features) {
                feature.setGeoPackage(getGeoPackageTileLayer().getGeoPackage());
            }
        }
    }

    /**
     * Groups features by layer name, then for each layer either selects rows from its attribute
     * table by feature id or, when related tables exist, runs the related-data SQL for the
     * matching table. Matching rows are copied into the features by the query helper below, and
     * SQL errors are logged and swallowed.
     */
    private void addFeatureAttributes(List<GeoPackageVectorTileFeature> features, int id, boolean includeAllFields) {
        Map<String, List<GeoPackageRelatedTable>> relatedTablesString = geoPackageTileLayer.getRelatedTables();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor cursor = null;
        // For example features A and B in layer "roads" and C in "water" give {"roads": [A, B],
        // "water": [C]}.
        Map<String, List<GeoPackageVectorTileFeature>> layerMap = new HashMap<String, List<GeoPackageVectorTileFeature>>();
        for (GeoPackageVectorTileFeature feature : features) {
            if (!layerMap.containsKey(feature.getLayerName())) {
                layerMap.put(feature.getLayerName(), new ArrayList<GeoPackageVectorTileFeature>());
            }
            layerMap.get(feature.getLayerName()).add(feature);
        }
        try {
            for (Map.Entry<String, List<GeoPackageVectorTileFeature>> layerEntry : layerMap.entrySet()) {
                features = layerEntry.getValue();
                VectorTileInfo layerInfo = geoPackageTileLayer.getInfoMap().get(layerEntry.getKey());
                String attributeTableName = layerInfo != null ? layerInfo.getVtLayer().getAttributeTableName() : null;
                String sql = null;
                gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageTileLayer.getGeoPackageFile());
                Map<String, GeoPackageVectorTileFeature> featureMap = new HashMap<String, GeoPackageVectorTileFeature>();
                List<String> bindStrings = new ArrayList<String>();
                for (GeoPackageVectorTileFeature feature : features) {
                    featureMap.put(feature.getId(), feature);
                }
                // A layer without info has no attribute table name, so in practice this branch is
                // taken when there are no related tables, and it only queries when an attribute
                // table name is known.
                if (layerInfo == null || attributeTableName == null || relatedTablesString.entrySet().isEmpty()) {
                    if (attributeTableName != null) {
                        Set<String> columnsToRequest = new HashSet<String>();
                        // When not all fields are wanted and a style package exists, only
                        // attributes the styles reference are requested, plus "id" so rows can be
                        // matched back; an empty set is passed as null, meaning populate every
                        // field.
                        if (!includeAllFields && vectorStylePackage != null) {
                            columnsToRequest.addAll(vectorStylePackage.getAllReferencedAttributes());
                            columnsToRequest.add("id");
                        }
                        // For three features this builds "select * from T where id IN(?,?,?)",
                        // with their three ids appended to bindStrings in the same order.
                        sql = "select * from " + attributeTableName + " where id IN(" + getInStatement(layerEntry.getValue(), bindStrings) + ")";
                        if (sql != null) {
                            addFeatureAttributes(sql, gpDatabase, bindStrings, featureMap, cursor, "id", columnsToRequest.isEmpty() ? null : columnsToRequest);
                        }
                    }

                } else if (!relatedTablesString.entrySet().isEmpty()) {
                    for (Map.Entry<String, List<GeoPackageRelatedTable>> entry : relatedTablesString.entrySet()) {
                        Set<String> columnsToRequest = new HashSet<String>();
                        if (!includeAllFields && vectorStylePackage != null) {
                            columnsToRequest.addAll(vectorStylePackage.getAllReferencedAttributes());
                            // The foreign column of the first related-table entry is added so the
                            // row's key is populated and can be matched to a feature.
                            columnsToRequest.add(entry.getValue().iterator().next().getForeignColumn());
                        }
                        // Only a related table whose name equals the layer's attribute table,
                        // ignoring case, produces SQL; the vector tile's id is passed as the key
                        // value.
                        if (entry.getKey().equalsIgnoreCase(attributeTableName)) {
                            sql = GeoPackageManager.getInstance().generateRelatedDataSql(gpDatabase, entry.getKey(), entry.getValue(), String.valueOf(id), bindStrings,
                                    false, false, false, columnsToRequest.isEmpty() ? null : columnsToRequest);
                        }
                        if (sql != null) {
                            addFeatureAttributes(sql, gpDatabase, bindStrings, featureMap, cursor,
                                    entry.getValue().iterator().next().getForeignColumn(), columnsToRequest.isEmpty() ? null : columnsToRequest);
                        }
                    }
                }
            }

        } catch (SQLException e) {
            // Features keep whatever attributes were added before the failure.
            LOG.error(GeoPackageVectorTileOverlay.class, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Runs the query with the bind arguments and, for each row, reads the key column and looks up
     * the feature with that id. For a layer in the info map it copies either the requested fields
     * or all fields the layer info declares; for an unknown layer it copies every column.
     */
    private void addFeatureAttributes(String sql, SQLiteDatabase gpDatabase, List<String> bindStrings, Map<String, GeoPackageVectorTileFeature> featureMap, SQLiteCursor cursor, String foreignColumn, Set<String> fieldsToPopulate) throws SQLException {
        // The cursor parameter is reassigned only locally, so this method closes the cursor it
        // opened itself.
        cursor = gpDatabase.rawQuery(sql, bindStrings.toArray(new String[0]));
        while (cursor.moveToNext()) {
            String fid = cursor.getString(getColumnIndex(cursor, foreignColumn));
            // Rows whose key matches no feature id are skipped.
            if (featureMap.containsKey(fid)) {
                GeoPackageVectorTileFeature feature = featureMap.get(fid);
                if (geoPackageTileLayer.getInfoMap().containsKey(feature.getLayerName())) {
                    VectorTileInfo fieldInfo = geoPackageTileLayer.getInfoMap().get(feature.getLayerName());
                    if (fieldsToPopulate != null) {
                        for (String field : fieldsToPopulate) {
                            int idx = getColumnIndex(cursor, field);
                            // A negative index means the cursor reported no such column, so that
                            // field is left out.
                            if (idx >= 0) {
                                feature.addData(field, cursor.getString(idx));
                            }
                        }
                    } else {
                        for (VectorTileField field : fieldInfo.getFields()) {
                            int idx = getColumnIndex(cursor, field.getName());
                            if (idx >= 0) {
                                feature.addData(field.getName(), cursor.getString(idx));
                            }
                        }
                    }

                } else {
                    // Without layer info every column is copied under its own column name.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        feature.addData(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Looks the index up in the shared cache first: if "name" was first found at index 2, later
     * calls return 2 without asking the cursor. Any exception is printed and 0, the first column,
     * is returned.
     */
    private int getColumnIndex(SQLiteCursor cursor, String column) {
        try {
            Integer index = columnIndexes.get(column);
            if (index == null) {
                index = cursor.getColumnIndex(column);
                columnIndexes.put(column, index);
            }
            return index;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // builds one bind placeholder per feature id and adds the ids to the bind arguments
    private String getInStatement(List<GeoPackageVectorTileFeature> features, List<String> bindStrings) {
        StringBuilder inStatement = new StringBuilder();
        for (GeoPackageVectorTileFeature feature : features) {
            // A comma goes before every placeholder except the first, so ids 7, 9 and 12 give
            // "?,?,?" and add "7", "9", "12" to the bind list; an empty list gives an empty
            // string.
            if (!inStatement.toString().isEmpty()) {
                inStatement.append(",");
            }
            inStatement.append("?");
            bindStrings.add(feature.getId());

        }
        return inStatement.toString();
    }

    @Override
    protected void addAttributes(List<GeoPackageVectorTileFeature> features, VectorTile vectorTile, boolean includeAllFields) {
        // Attribute queries run only when the layer has related tables or attribute tables;
        // otherwise features keep only the data carried in the tile.
        if (!geoPackageTileLayer.getRelatedTables().isEmpty() || geoPackageTileLayer.hasAttributesTables()) {
            addFeatureAttributes(features, vectorTile.getId(), includeAllFields);
        }
    }

    @Override
    protected VectorTile getVectorTile(ImageTile imageTile) throws HttpClientException, IOException {
        // Uses the same lookup as the fetcher, including the current format and gzip flag.
        return GeoPackageManager.getInstance().getVectorTile(geoPackageTileLayer, Integer.valueOf(imageTile.getTileMatrixId()), imageTile.getCol(), imageTile.getRow(), getCurrentFormat(), isGzipped);
    }

    @Override
    public String getFeatureName() {
        return geoPackageTileLayer.getIdentifier();
    }

    @Override
    public void updateStylePackage(VectorTile vectorTile) {
    	// do nothing
    }

    /**
     * Sets the mime type and gzip flag that both tile lookups pass to GeoPackageManager, so tiles
     * are read with whatever format was determined here last.
     */
    public void determineFormat() {
        VectorTileFormat vtFormat = GeoPackageManager.getInstance().getVectorTileFormat(getGeoPackageTileLayer());
        setCurrentFormat(vtFormat.getMimeType());
        isGzipped = vtFormat.isGzipped();

    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @ScriptCallable
    @Override
    public boolean hasStyles() {
        return true;
    }

    @ScriptCallable
    @Override
    public boolean supportsProjection(SRS mapSRS) {
        return true;
    }

    @Override
    protected boolean supportsReprojection() {
        return true;
    }

    /**
     * Ignores srs and returns the first matrix set linked from the first layer that has any link;
     * null when no layer has a link.
     */
    @Override
    protected TileMatrixSet getClosestTileMatrixSet(SRS srs) {
        // GeoPackage tile layers have only one matrix set, so no need to do the lookup
        for (WMTSLayer layer : layers) {
            TileMatrixSet tileMatrixSet = null;
            for (String tileMatrixSetLink : layer.getTileMatrixSetLinks()) {
                TileMatrixSet t = capabilities.getTileMatrixSets().get(tileMatrixSetLink);
                return t;
            }
        }
        return null;
    }
    
    
    /**
     * While false, tiles at or above the highest zoom use the deferred flow in
     * renderBitmapFeatures and drawFeatures.
     */
    private static boolean USE_OLD_RENDER_FLOW = false;
    
	@Override
	protected void renderBitmapFeatures(int zoomLevel, Envelope tileBounds,
			LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap,
			Canvas paintCanvas, MapViewport viewport, MapView mapView, double scaleDenominator, boolean defaultRendering,
			Map<String, List<DisplayableFeature>> deferredFeatures, List<DisplayableFeature> tileFeatures, int maxZoomLevel) {
		// Below maxZoomLevel the superclass draws features into the tile bitmap; at or above it
		// nothing is painted here.
		if (USE_OLD_RENDER_FLOW || currentZoomLevel < maxZoomLevel) {
			super.renderBitmapFeatures(zoomLevel, tileBounds, featuresMap,
					paintCanvas, viewport, mapView, scaleDenominator, defaultRendering, deferredFeatures, tileFeatures, maxZoomLevel);
			return;
		}
			// Each feature is added both to its layer's deferred list and to the flat tile list,
			// which are the only outputs of this path.
			for (Map.Entry<String, List<GeoPackageVectorTileFeature>> featureEntry : featuresMap.entrySet()) {
				for (GeoPackageVectorTileFeature feature : featureEntry.getValue()) {
					if (!deferredFeatures.containsKey(featureEntry.getKey())) {
						deferredFeatures.put(featureEntry.getKey(), new ArrayList<DisplayableFeature>());
					}
					deferredFeatures.get(featureEntry.getKey()).add(feature);
					tileFeatures.add(feature);
				}


			}
		
	}

	
	@Override
	protected void drawFeatures(Canvas paintCanvas, List<DeferredFeature> deferredLabels, List<DeferredFeature> deferredPoints, MapViewport viewport, MapView mapView, ImageTile imageTile) {
	    TileMatrixSet tms = getTileMatrixSet(imageTile.getTileMatrixSetId());
	    // The highest zoom is the number of matrices minus one: with 15 matrices it is 14, so zoom
	    // 13 uses the superclass and zoom 14 or more draws the deferred features.
	    int maxZoomLevel = tms.getTileMatrices().size() - 1;
		if (USE_OLD_RENDER_FLOW || currentZoomLevel < maxZoomLevel) {
			super.drawFeatures(paintCanvas, deferredLabels, deferredPoints, viewport, mapView, imageTile);
			return;
		}
		//for vector tiles at or above the max zoomlevel, we want to defer rendering features until they are actually drawn
		if (imageTile instanceof FeatureImageTile) {
			FeatureImageTile featureTile = (FeatureImageTile) imageTile;
			if (featureTile.getDefferedFeatures() != null) {
				DeferredFeatureResponse deferredFeaturesResponse = featureTile.getDefferedFeatures();
				if (deferredFeaturesResponse.getFeatures() != null) {
					// The scale comes from the overlay's own mapViewport, not from the viewport
					// argument.
					double scaleDenominator = mapViewport.adjustedScale();
					if (vectorStylePackage != null) {
						// Features are drawn style by style, so a source layer referenced by
						// several visible styles is drawn once for each of them.
						for (Map.Entry<String, List<VectorStyle>> layer : vectorStylePackage.getLayers().entrySet()) {
							List<VectorStyle> layerStyles = layer.getValue();
							if (layerStyles != null) {
								for (VectorStyle layerStyle : layerStyles) {
									List<DisplayableFeature> layerFeatures = deferredFeaturesResponse.getFeatures().get(layerStyle.getSourceLayer());
									// A style applies when it is visible and either its scale
									// range or its zoom range accepts the current view.
									if (layerFeatures != null && !layerFeatures.isEmpty() && 
											layerStyle.isVisible() && (layerStyle.isValidScale(scaleDenominator) || layerStyle.isValidZoom(currentZoomLevel))) {
										drawVisibleFeatures(deferredLabels, deferredPoints, paintCanvas, viewport, mapView, layerStyle, layerFeatures);
									}
								}
							}
						}
					} 

				}
			}
		}
	}

	@Override
	protected boolean selectNearestMatrix() {
		return true;
	}

	/**
	 * Filters the layer's features by the style expression, builds and assigns each feature's
	 * style, thins features that have marker spacing, then draws the rest and collects the labels
	 * and points the renderer returns for later drawing.
	 */
	private void drawVisibleFeatures(List<DeferredFeature> deferredLabels, List<DeferredFeature> deferredPoints, Canvas paintCanvas,
			MapViewport viewport, MapView mapView, VectorStyle layerStyle,
			List<DisplayableFeature> layerFeatures) {
		List<DisplayableFeature> renderableFeatures = new ArrayList<DisplayableFeature>();
		Map<DisplayableFeature, Point> featureSpacingMap = new HashMap<DisplayableFeature, Point>();
		for (DisplayableFeature feature : layerFeatures) {
			GeoPackageVectorTileFeature f = (GeoPackageVectorTileFeature) feature;
			try {
				// The expression result is cast to Boolean; a non-Boolean result throws and is
				// caught below, skipping only that feature.
				if (layerStyle.getExpression() == null || ((Boolean) layerStyle.getExpression().evaluate(currentZoomLevel, f))) {
					Style style = layerStyle.toStyle(currentZoomLevel, f, vectorStylePackage, viewport, false);
					// When the style yields nothing, a fixed fallback style is used so the feature
					// is still drawn.
					if (style == null) {
						style = new Style("#FF0000", 1.0, 3.0, "#BBBBFF", 1.0);	
					}
					if (style != null) {
						((GeoPackageVectorTileFeature) feature).setStyle(style);
					}
					// Features with marker spacing go through the spacing check, which may drop
					// them; all others are always rendered.
					if (style.getMarkerSpacing() != null && viewport != null && viewport.getMapView().getViewport() != null) {
						checkFeatureSpacing(featureSpacingMap, f, mapViewport);
					} else {
						renderableFeatures.add(f);
					}
				}
			} catch (Exception e) {
				// A failure on one feature is logged and the remaining features are still
				// processed.
				LOG.error(GeoPackageVectorTileOverlay.class, e.getMessage(), e);
			}
		}
		// Spaced features are added after the others, in the map's key order.
		renderableFeatures.addAll(featureSpacingMap.keySet());
		for (DisplayableFeature feature : renderableFeatures) {
			// Each feature is drawn with a new renderer; labels and points it returns are appended
			// to the caller's lists rather than drawn now.
			DeferredFeatureResponse defferedResponse = new FeatureRenderer().drawFeature(mapView, viewport, paintCanvas, (DisplayableFeature) feature, 0, POINT00, null, getAlpha(feature), false, getViewEnvelope(viewport), true, false);
			if (defferedResponse != null) {
				if (defferedResponse.getLabels() != null && !defferedResponse.getLabels().isEmpty()) {
					deferredLabels.addAll(defferedResponse.getLabels());
				}
				if (defferedResponse.getPoints() != null && !defferedResponse.getPoints().isEmpty()) {
					deferredPoints.addAll(defferedResponse.getPoints());
				}
			}
		}
	}
	
	
	/**
	 * Keeps a feature only if its screen-pixel centroid is at least the marker spacing away from
	 * every centroid already kept, comparing squared distances. Spacing "20" becomes 400; with a
	 * kept centroid at (100,100), one at (110,110) has squared distance 200, which is less than
	 * 400, so it is dropped.
	 */
	private void checkFeatureSpacing(Map<DisplayableFeature, Point> validFeatures, GeoPackageVectorTileFeature f, MapViewport viewport) {
		Double symbolSpacing = 0.0;
			try {
				// An unparseable or missing spacing leaves 0, so the feature is always kept.
				symbolSpacing = Double.parseDouble(f.getStyle().getMarkerSpacing());
				symbolSpacing = Math.pow(symbolSpacing, 2);
			} catch (Exception e) {
				//quiet please
			}
		Point centroid = f.getBufferedGeometry().getGeometry().getCentroid();
		// The centroid is converted to screen pixels so the spacing is measured in pixels.
		Point pixelCentroid = Converter.convertPoint(centroid, SRS.SCREEN_PIXELS, viewport.getMapView().getViewport());
		if (symbolSpacing > 0) {
			boolean tooClose = false;
			for (Point p : validFeatures.values()) {
				double distance = Math.pow(pixelCentroid.getX() - p.getX(), 2) + Math.pow(pixelCentroid.getY() - p.getY(), 2);
				if (distance < symbolSpacing) {
					tooClose = true;
					break;
				}
			}
			if (!tooClose) {
				validFeatures.put(f, pixelCentroid);
			}
		} else {
			validFeatures.put(f, pixelCentroid);
		}
		
	}

}
