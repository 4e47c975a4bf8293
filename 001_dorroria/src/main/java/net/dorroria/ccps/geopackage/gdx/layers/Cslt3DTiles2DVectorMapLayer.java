/*
 * Shows or hides parts of 3D tiles according to whether the matching features in a linked
 * GeoPackage feature layer are enabled. Before drawing, determineDrawableRenderStates finds tiles
 * not yet loaded into the shared layer state, queries their mapping and feature rows, and stores
 * one FeatureRenderState per tile and batch. getVisibileStates then asks isVisible about each draw
 * state, using its array position as the batch id. Enable listeners on the feature overlay, its
 * group and nested views set a dirty flag that is passed to the cached layer state on the next
 * pass. Dirty render states are then re-evaluated lazily when checked.
 */
package net.dorroria.ccps.geopackage.gdx.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.tiles3d.GeoPackage3DTileSetProvider;
import net.dorroria.ccps.geopackage.tiles3d.state2d.FeatureMappingCacheKey;
import net.dorroria.ccps.geopackage.tiles3d.state2d.FeatureRenderState;
import net.dorroria.ccps.geopackage.tiles3d.state2d.GeoPackageFeatureStateCache;
import net.dorroria.ccps.geopackage.tiles3d.state2d.LayerFeatureState;
import net.dorroria.ccps.geopackage.tiles3d.state2d.LayerStateCacheKey;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.context.layers.Cslt3DTilesMapLayer;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.renderer.DrawState;

public class Cslt3DTiles2DVectorMapLayer extends Cslt3DTilesMapLayer {

	protected static final Logger LOG = LoggerFactory.getLogger();

	private GeoPackage3DTileOverlay overlay;
	private GeoPackageFeatureOverlay featureOverlay;

	/**
	 * Caches lower-cased result column names and column types by index, filled the first time each
	 * index is seen and reused for later rows and queries.
	 */
	private Map<Integer, String> columnMap = new HashMap<Integer, String>();
	private Map<Integer, SQLiteCursor.Type> typeMap = new HashMap<Integer, SQLiteCursor.Type>();
	/**
	 * Set by the enable listeners and consumed at the start of the next
	 * determineDrawableRenderStates call.
	 */
	private boolean isDirty = false;
	private String name;

	public Cslt3DTiles2DVectorMapLayer(String uniqueId, String name,
			GeoPackage3DTileSetProvider tilesetProvider) {
		super(uniqueId, name, tilesetProvider);
		// The overlay must be assigned before initStateInformation runs, because that method reads
		// its feature overlay.
		this.overlay = tilesetProvider.getOverlay();
		this.name = name;
		initStateInformation();
	}

	private void initStateInformation() {
		featureOverlay = overlay.getFeatureOverlay();
		if (featureOverlay != null) {
			EnableListener enableListener = new EnableListener() {
				@Override
				public void onChange(boolean enabled) {
					isDirty = true;
				}
			};

			featureOverlay.addEnableListener(enableListener);
			GeoPackageGroup group = featureOverlay.getGeoPackageLayer()
					.getGeoPackage().getGeoPackageGroup();
			group.addEnableListener(enableListener);

			// Only view overlays are walked further; addViewListeners recurses so that children at
			// every nested level get the listener too.
			for (Overlay gpkgOverlay : group.getOverlays()) {
				if (gpkgOverlay instanceof GeoPackageViewOverlay) {
					GeoPackageViewOverlay view = (GeoPackageViewOverlay) gpkgOverlay;
					addViewListeners(view, enableListener);
				}
			}
		}
	}

	private void addViewListeners(GeoPackageViewOverlay view,
			EnableListener enableListener) {
		view.addEnableListener(enableListener);
		if (view.getChildren() != null) {
			for (ManageableOverlay child : view.getChildren()) {
				child.addEnableListener(enableListener);
				if (child instanceof GeoPackageViewOverlay) {
					GeoPackageViewOverlay childView = (GeoPackageViewOverlay) child;
					addViewListeners(childView, enableListener);
				}
			}
		}
	}

	@Override
	protected void determineDrawableRenderStates(Set<Tile> tiles) {
		if (featureOverlay != null && tiles != null && !tiles.isEmpty()) {

			// Layer state is shared through a cache keyed by layer name, GeoPackage file path and
			// feature table name; isVisible builds the same key.
			LayerStateCacheKey featureStateKey = new LayerStateCacheKey(name,
					featureOverlay.getGeoPackageLayer().getGeoPackageFile()
							.getAbsolutePath(), featureOverlay
							.getGeoPackageLayer().getTableName());
			LayerFeatureState layerState = GeoPackageFeatureStateCache
					.getInstance().getLayerState(featureStateKey);
			// A state created here is stored in the cache only if some tile ids need loading
			// below.
			if (layerState == null) {
				layerState = new LayerFeatureState();
			}

			// The flag is cleared right away, so a burst of enable changes marks the state dirty
			// once.
			if (isDirty) {
				layerState.markDirty();
				isDirty = false;
			}

			Set<String> ids = new HashSet<String>();
			// Tiles whose file names don't parse to a number, and tiles already in the layer
			// state, are skipped, so each tile's rows are queried once.
			for (Tile tile : tiles) {

				Long tileId = getTileId(tile);
				if (tileId != null) {
					if (!layerState.hasTileId(tileId)) {
						ids.add(tileId.toString());
					}
				}
			}

			// need to load some data first
			if (!ids.isEmpty()) {
				Map<FeatureMappingCacheKey, FeatureRenderState> featureRenderStates = getMappingKeys(ids);

				layerState.addAllRenderStates(featureRenderStates);
				GeoPackageFeatureStateCache.getInstance().putLayerState(
						featureStateKey, layerState);
			}
		}
	}

	private Map<FeatureMappingCacheKey, FeatureRenderState> getMappingKeys(
			Set<String> ids) {

		Map<FeatureMappingCacheKey, FeatureRenderState> featureRenderStates = new HashMap<FeatureMappingCacheKey, FeatureRenderState>();

		GeoPackageRelatedTable mappingsTable = overlay.getGeoPackage3DTileLayer().getMappingTable();
		GeoPackageRelatedTable sourceMappingTable = overlay.getGeoPackage3DTileLayer().getSourceMappingTable();
		// The join needs both relation tables; if either is missing, nothing is loaded.
		if (mappingsTable == null || sourceMappingTable == null) {
			return featureRenderStates;
		}

		// Builds one placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as
		// query arguments.
		Iterator<String> it = ids.iterator();
		StringBuilder inArgs = new StringBuilder();
		while (it.hasNext()) {
			inArgs.append("?");
			it.next();
			if (it.hasNext()) {
				inArgs.append(",");
			}
		}

		StringBuilder sql = new StringBuilder();
		// Each tile-mapping row is joined to its feature row, and the mapping table's columns come
		// first in the result.
		sql.append("SELECT TM.*, FD.* FROM " + mappingsTable.getForeignTable() + " TM ");
		sql.append("LEFT JOIN " + sourceMappingTable.getForeignTable() + " FD ON ");
		sql.append("FD." + sourceMappingTable.getForeignColumn() + " = TM." + sourceMappingTable.getPrimaryColumn());
		sql.append(" WHERE TM." + mappingsTable.getForeignColumn() + " IN (" + inArgs.toString() + ")");

		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
			db = GeoPackageManager.getInstance().getSQLiteDatabase(
					featureOverlay.getGeoPackageLayer().getGeoPackageFile());
			cursor = db.rawQuery(sql.toString(), ids.toArray(new String[ids.size()]));
			while (cursor.moveToNext()) {

				// The first two result columns give the tile id and batch id for the key. A later
				// row with the same pair replaces the earlier one.
				FeatureMappingCacheKey cacheKey = new FeatureMappingCacheKey(
						cursor.getLong(0), cursor.getInt(1));
				featureRenderStates.put(cacheKey, getFeatureRenderState(cursor));
			}
		} catch (SQLException e) {
			LOG.error(Cslt3DTiles2DVectorMapLayer.class, e.getMessage(), e);
		} finally {
			// Cursor and database are closed even after an SQL error; in that case the states
			// gathered so far are returned.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return featureRenderStates;
	}

	private FeatureRenderState getFeatureRenderState(SQLiteCursor cursor) {
		// Result columns from index 3 onward become the feature's attributes; the first three are
		// not copied into it.
		int featureColumnIndex = 3;

		LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<String, GeoPackageFeatureData>();
		GeoPackageFeature feature = new GeoPackageFeature(featureOverlay.getGeoPackageLayer(), data);
		int n = cursor.getColumnCount();
		for (int i = featureColumnIndex; i < n; i++) {

			Integer key = i;
			// Because a column's name and type are read only once, the type seen on the first row
			// decides how that index is handled in all later rows.
			if (!columnMap.containsKey(key)) {
				String thisColumn = cursor.getColumnName(i).toLowerCase(Locale.getDefault());
				SQLiteCursor.Type type = cursor.getColumnType(i);
				columnMap.put(key, thisColumn);
				typeMap.put(key, type);
			}

			// BLOB columns are left out; every other value is added as a string.
			if (typeMap.get(key) != SQLiteCursor.Type.BLOB) {
				feature.addData(columnMap.get(key), cursor.getString(i));
			}
		}

		// The feature is enabled if any feature overlay in the group that contains this layer
		// enables it. Alpha takes the last non-null value found and stays 0 if no overlay gives
		// one.
		boolean isEnabled = false;
		double alpha = 0;
		for (Overlay overlay : this.overlay.getGeoPackage3DTileLayer().getGeoPackage().getGeoPackageGroup().getOverlays()) {
			if (overlay instanceof GeoPackageFeatureOverlay) {
				GeoPackageFeatureOverlay featureOverlayToCheck = (GeoPackageFeatureOverlay) overlay;
				if (featureOverlayToCheck.containsLayer(featureOverlay.getGeoPackageLayer())) {
					isEnabled |= featureOverlayToCheck.isEnabled(feature);
					Integer featureAlpha = featureOverlayToCheck.getAlpha(feature);
					if (featureAlpha != null) {
						alpha = (featureAlpha).intValue();
					}

				}
			}
		}

		return new FeatureRenderState(feature, alpha, isEnabled);
	}

	/**
	 * Takes the id from the file name before its first dot, e.g. a file named 1234.tile gives
	 * 1234. A non-numeric name or a null URL gives null.
	 */
	private Long getTileId(Tile tile) {
		if (tile.getFullUrl() != null) {
			File file = new File(tile.getFullUrl());
			String name = file.getName();
			String[] components = name.split("\\.");
			try {
				return Long.valueOf(components[0]);
			} catch (NumberFormatException nfe) {
				return null;
			}
		}

		return null;
	}

	@Override
	public DrawState[] getVisibileStates(Tile tile, DrawState[] states) {
		List<DrawState> visibleStates = new ArrayList<DrawState>();
		Model model = tile.getModel();
		// Without a model or states, the input is returned unchanged. Otherwise, states with no
		// drawables, or that fail isVisible, are dropped.
		if (model == null || states == null) {
			return states;
		}

		// Array position serves as the batch id, so state order must line up with the batch ids
		// stored in the mapping rows.
		int i = 0;
		for (DrawState state : states) {
			if (state.getDrawables() != null && isVisible(tile, i)) {
				visibleStates.add(state);
			}
			i++;
		}
		return visibleStates.toArray(new DrawState[visibleStates.size()]);
	}

	protected boolean isVisible(Tile tile, Integer batchId) {
		// With no feature overlay everything is visible. With one, a missing layer state or render
		// state means hidden until the data is loaded.
		if (featureOverlay != null) {
			Long tileId = getTileId(tile);
			LayerStateCacheKey featureStateKey = new LayerStateCacheKey(name,
					featureOverlay.getGeoPackageLayer().getGeoPackageFile()
							.getAbsolutePath(), featureOverlay
							.getGeoPackageLayer().getTableName());
			LayerFeatureState layerState = GeoPackageFeatureStateCache
					.getInstance().getLayerState(featureStateKey);
			if (layerState == null) {
				return false;
			}

			FeatureRenderState renderState = layerState
					.getFeatureRenderState(new FeatureMappingCacheKey(tileId,
							batchId));
			boolean state;
			if (renderState != null) {
				// A dirty state is recomputed here, on its first visibility check, and then marked
				// clean.
				if (renderState.isDirty()) {
					updateRenderState(renderState);
					renderState.setDirty(false);
				}
			}
			state = renderState == null ? false : renderState.isEnabled();
			return state;
		}

		return true;
	}

	/**
	 * Recomputes only the enabled flag, using the same any-overlay rule as getFeatureRenderState;
	 * alpha keeps its earlier value.
	 */
	private void updateRenderState(FeatureRenderState renderState) {
		boolean isEnabled = false;
		for (Overlay overlay : this.overlay.getGeoPackage3DTileLayer().getGeoPackage().getGeoPackageGroup().getOverlays()) {
			if (overlay instanceof GeoPackageFeatureOverlay) {
				GeoPackageFeatureOverlay featureOverlayToCheck = (GeoPackageFeatureOverlay) overlay;
				if (featureOverlayToCheck.containsLayer(featureOverlay.getGeoPackageLayer())) {
					isEnabled |= featureOverlayToCheck.isEnabled(renderState.getFeature());
				}
			}
		}
		renderState.setEnabled(isEnabled);
	}
}
