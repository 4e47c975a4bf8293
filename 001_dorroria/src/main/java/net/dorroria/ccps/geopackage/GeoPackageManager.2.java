package net.dorroria.ccps.geopackage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageDirLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotation;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationReference;
import net.dorroria.ccps.geopackage.style.GeoPackageStyle;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleableLayerSet;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayOrderMatcher;
import net.dorroria.ccps.obj.panel.map.projection.MercatorProjectionGeoPoint;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageManager implements CCPSLoadable {

	protected static final Logger LOG = LoggerFactory.getLogger();

	protected final List<GeoPackage> allGeoPackages;
	protected final List<GeoPackage> allDisconnectedGeoPackages;
	private final Map<String, ManageableOverlay> identifierToOverlayMap;

	/**
	 * Three longitude digits, two latitude digits, then a dot. Because find() is used rather than
	 * matches(), the cell code may appear anywhere in the file name.
	 */
	private Pattern mgcpCellPattern = Pattern.compile("([WE])(\\d{3})([NS])(\\d{2})\\..*");

	public boolean initGeoPackage(GeoPackage geoPackage, boolean synchronous, boolean upgradeExtendedContents) {
		try {
			GeoPackageDirLayer gpDirLayer = null;
			List<File> gpFiles = new LinkedList<>();
			if (geoPackage instanceof GeoPackageDir) {
				Collections.addAll(gpFiles, ((GeoPackageDir) geoPackage).getGeoPackageFiles());
				gpDirLayer = new GeoPackageDirLayer(geoPackage);
				gpDirLayer.setIdentifier(geoPackage.getGeoPackageFile().getAbsolutePath());
				gpDirLayer.setTitle(geoPackage.getGeoPackageFile().getName());
				gpDirLayer.setDescription(geoPackage.getDescription());
				geoPackage.add(gpDirLayer);
				identifierToOverlayMap.put(gpDirLayer.getIdentifier(), gpDirLayer.getOverlay());
			} else {
				gpFiles.add(geoPackage.getGeoPackageFile());
			}
			final List<GeoPackageLayer> layers = new LinkedList<>();
			for (File curGpFile : gpFiles) {
				Matcher m = mgcpCellPattern.matcher(curGpFile.getName());
				// The name-based shortcut applies only to files inside a directory package. A
				// single file with a cell-style name is still loaded in full.
				if (gpDirLayer != null && m.find()) {
					// one-degree cell file: bounds come from the file name instead of loading the package
					final String lonIndicator = m.group(1);
					final double lonDegree = Double.parseDouble(m.group(2));
					final String latIndicator = m.group(3);
					final double latDegree = Double.parseDouble(m.group(4));
					// The sign is applied before 1.0 is added, so the name always gives the
					// south-west corner. "W075N45.gpkg" spans lon -75 to -74 and lat 45 to 46;
					// "E010S05.gpkg" spans lon 10 to 11 and lat -5 to -4. Degrees are converted to
					// EPSG:3857 before the envelope is built.
					final double llLatMerc = MercatorProjectionGeoPoint.convertLatToMercator((latIndicator.equals("S") ? -1 : 1) * latDegree);
					final double llLonMerc = MercatorProjectionGeoPoint.convertLonToMercator((lonIndicator.equals("W") ? -1 : 1) * lonDegree);
					final double urLatMerc = MercatorProjectionGeoPoint.convertLatToMercator((latIndicator.equals("S") ? -1 : 1) * latDegree + 1.0);
					final double urLonMerc = MercatorProjectionGeoPoint.convertLonToMercator((lonIndicator.equals("W") ? -1 : 1) * lonDegree + 1.0);
					final Envelope extents = new Envelope(SRS.EPSG3857, llLonMerc, llLatMerc, urLonMerc, urLatMerc);
					final GeoPackage thisGeoPackage = new GeoPackage(curGpFile);
					final GeoPackageTileLayer layer = new GeoPackageTileLayer(thisGeoPackage);
					layer.setBounds(extents);
					// The start scale is 5.590822640287178E8 / 2^10, about 545,978.77.
					layer.setStartScale(5.590822640287178E8 / Math.pow(2.0, 10.0));
					layers.add(layer);
				} else {

					long _start = System.currentTimeMillis();

					// Layers are loaded against the parent package, not a per-file GeoPackage as
					// in the cell branch.
					layers.addAll(loadGeoPackageLayers(geoPackage, curGpFile, null, synchronous, upgradeExtendedContents));
					LOG.debug(GeoPackageManager.class, "Time to load layers: " + (System.currentTimeMillis() - _start) + "ms");
				}
			}
			final List<Overlay> manageableOverlays = new LinkedList<>();
			final List<Overlay> sourceOverlays = new ArrayList<>();

			Map<String, GeoPackageStyleableLayerSet> styleSets = null;

			final Map<String, GeoPackageFeatureOverlay> sourceMap = new HashMap<>();
			// For a directory package, gpDirLayer is set, so this loop adds nothing. Only the
			// style sets are read.
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				styleSets = getStyleSets(db);
				for (GeoPackageLayer gpLayer : layers) {
					// Only single-file packages get enabled source overlays and the has-features
					// flag here. Directory children are attached to gpDirLayer instead.
					if (gpDirLayer == null) {
						ManageableOverlay overlay = gpLayer.getOverlay();
						overlay.setEnabled(true);
						if (overlay instanceof GeoPackageFeatureOverlay) {
							sourceMap.put(((GeoPackageFeatureOverlay) overlay).getLayerName(), (GeoPackageFeatureOverlay) overlay);
							((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().setHasFeatures(hasTableData(db, ((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().getTableName()));
						}
						sourceOverlays.add(overlay);
					}
				}
			}

			final Collection<GeoPackageViewOverlay> viewOverlays;
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				viewOverlays = getViewOverlays(geoPackage, db, layers, sourceMap);
			}
			// A null result from getViewOverlays counts the same as no views.
			final boolean hasViews = (viewOverlays != null && !viewOverlays.isEmpty());
			for (GeoPackageLayer gpLayer : layers) {
				if (gpDirLayer != null) {
					gpDirLayer.add(gpLayer);
				} else {
					geoPackage.add(gpLayer);
					// When views exist, feature layers are kept out here. They are shown through
					// the view overlays, and addNonViewFeatureLayers then handles those not
					// covered by a view.
					if (!hasViews || !(gpLayer instanceof GeoPackageFeatureLayer)) {
						addToOverlays(manageableOverlays, gpLayer, true);
					}
				}
			}
			if (hasViews) {
				try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
					updateViewVisability(db, viewOverlays);
				}
				manageableOverlays.addAll(viewOverlays);
				// The registry is keyed by unique identifier, so re-initialising a package
				// replaces earlier entries with the same id.
				for (ManageableOverlay manageableOverlay : viewOverlays) {
					identifierToOverlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
				}
				addNonViewFeatureLayers(viewOverlays, layers, manageableOverlays, true);
			} else {
				// Source overlays are registered only when there are no views. With views, only
				// the view overlays go into the registry.
				for (Overlay overlay : sourceOverlays) {
					if (overlay instanceof ManageableOverlay) {
						identifierToOverlayMap.put(((ManageableOverlay) overlay).getUniqueIdentifier(), (ManageableOverlay) overlay);
					}
				}
			}

			if (gpDirLayer != null) {
				manageableOverlays.add(gpDirLayer.getOverlay());
			}
			// The group is marked read-only whenever the file is not writeable.
			geoPackage.setGeoPackageGroup(new GeoPackageGroup(geoPackage, manageableOverlays, sourceOverlays, getFeatureLayers(layers), styleSets, hasViews, !isWriteable(geoPackage.getGeoPackageFile())));
			// The contains check stops re-initialisation from adding the package twice. A package
			// that loads again is no longer counted as disconnected.
			if (!allGeoPackages.contains(geoPackage)) {
				allGeoPackages.add(geoPackage);
			}
			allDisconnectedGeoPackages.remove(geoPackage);
			return true;
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to initGeoPackage: " + geoPackage.getGeoPackageFile().toString(), e);
		}
		return false;
	}

	/**
	 * Returns null when there is no annotation reference table, no StylableLayerSet annotation, or
	 * no style linked to a table. Callers must accept null.
	 */
	private Map<String, GeoPackageStyleableLayerSet> getStyleSets(SQLiteDatabase db) throws SQLException {
		if (hasTable(db, "gpkgext_sa_reference")) {
			Map<SemanticAnnotation, List<SemanticAnnotationReference>> annotationMap = SemanticAnnotationDao.getAnnotationMapForType(db, "StylableLayerSet");

			if (!annotationMap.isEmpty()) {

				Map<SemanticAnnotation, List<SemanticAnnotationReference>> styleSAMap = SemanticAnnotationDao.getAnnotationMapForType(db, "style");

				Map<Long, GeoPackageStyle> stylesMap = getStylesMap(db);

				Map<Long, Set<String>> stylesToTables = getStyleToTableMap(styleSAMap);

				if(stylesToTables == null || stylesToTables.isEmpty()){
					return null;
				}

				Map<String, GeoPackageStyleableLayerSet> styleSets = new HashMap<>();

				for(Map.Entry<SemanticAnnotation, List<SemanticAnnotationReference>>  annotationEntry : annotationMap.entrySet()) {
					GeoPackageStyleableLayerSet set = SemanticAnnotationDao.createSet(annotationEntry.getKey(), annotationEntry.getValue(), stylesMap, stylesToTables);
					// Sets are keyed by name, so a later set with the same name replaces an
					// earlier one.
					styleSets.put(set.getName(), set);
				}

				return styleSets;
			}
		}
		return null;
	}

	private Map<Long, Set<String>> getStyleToTableMap(Map<SemanticAnnotation, List<SemanticAnnotationReference>> styleSAMap) {
		Map<Long, Set<String>>  styleToTable = new HashMap<>();
		for (Map.Entry<SemanticAnnotation, List<SemanticAnnotationReference>> saEntry : styleSAMap.entrySet()) {
			// Annotations without a reference to gpkgext_styles are skipped entirely.
			Long styleId = getStyleId(saEntry.getValue());
			if(styleId != null){
				Set<String> tables = new HashSet<>();
				for(SemanticAnnotationReference reference : saEntry.getValue()){
					// The reference to the style row itself is left out, so the set holds only the
					// tables the style applies to.
					if(!reference.getTableName().equals("gpkgext_styles")){
						tables.add(reference.getTableName());
					}
				}
				// If two annotations point to the same style id, the later one's tables replace
				// the earlier one's.
				styleToTable.put(styleId, tables);
			}
		}
		return styleToTable;
	}

	/**
	 * Uses the first gpkgext_styles reference found. Returns null when there is none.
	 */
	private Long getStyleId(List<SemanticAnnotationReference> references) {
		for(SemanticAnnotationReference reference : references){
			if(reference.getTableName().equals("gpkgext_styles")){
				return Long.valueOf(reference.getKeyValue());
			}
		}
		return null;
	}

	/**
	 * A query failure, such as a missing gpkgext_styles table, is logged and yields an empty or
	 * partial map rather than an exception.
	 */
	private Map<Long, GeoPackageStyle> getStylesMap(SQLiteDatabase db) {
		SQLiteCursor cursor = null;
		final Map<Long, GeoPackageStyle> styleMap = new HashMap<>();
		try {
			cursor = db.rawQuery("select id, style, description, uri from gpkgext_styles", null);
			while (cursor.moveToNext()) {
				GeoPackageStyle style = getStyle(cursor);
				styleMap.put(style.getId(), style);
			}
		} catch (SQLException e) {
			LOG.error(GeoPackageManager.class, "Unable to retrieve geopackage styles.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return styleMap;
	}

	private GeoPackageStyle getStyle(SQLiteCursor cursor) {
		// Column positions follow the select list in getStylesMap: id, style, description, uri.
		GeoPackageStyle style = new GeoPackageStyle(cursor.getLong(0));
		style.setTitle(cursor.getString(1));
		style.setDescription(cursor.getString(2));
		style.setUri(cursor.getString(3));
		return style;
	}

	@ScriptCallable
	public void updateGeoPackageGroupServiceLayers(final GeoPackage geoPackage, final String portfolioId) {
		// Only groups with views have view overlays to register as service layers.
		if (geoPackage.getGeoPackageGroup() != null && geoPackage.getGeoPackageGroup().hasViews()) {
			final List<Overlay> viewOverlays = geoPackage.getGeoPackageGroup().getOverlays();
			final Set<String> configuredViews = getConfiguredViews(portfolioId);
			Integer displayOrder = SQL.selectInteger("select max(display_order) from user.service_layers where portfolio_id = ?", new String[]{portfolioId.toString()});
			for (Overlay viewOverlay : viewOverlays) {
				if (viewOverlay instanceof GeoPackageViewOverlay) {
					final GeoPackageViewOverlay overlay = (GeoPackageViewOverlay) viewOverlay;
					updateGeoPackageViewServiceLayers(overlay, portfolioId, displayOrder, configuredViews);
				}
			}
		}
	}

	private void updateGeoPackageViewServiceLayers(final GeoPackageViewOverlay overlay, final String portfolioId, Integer displayOrder, final Set<String> configuredViews) {
		// Views already listed for the portfolio are not inserted again, but their children are
		// still visited. INSERT OR IGNORE also skips rows that violate a uniqueness constraint.
		if (!configuredViews.contains(overlay.getUniqueIdentifier())) {
			displayOrder++;
			SQL.execute("INSERT OR IGNORE INTO user.service_layers (portfolio_id, service_endpoint, layer_name, enabled, display_order, identifiable) VALUES (?, ?, ?, ?, ?, ?)", new String[]{portfolioId.toString(), overlay.getServiceEndpoint(), overlay.getUniqueIdentifier(), "true", displayOrder.toString(), "1"});
		}
		for (GeoPackageViewOverlay child : overlay.getViewChildren()) {
			updateGeoPackageViewServiceLayers(child, portfolioId, displayOrder, configuredViews);
		}
	}

	private Set<String> getConfiguredViews(final String portfolioId) {
		final Set<String> configuredViews = new HashSet<>();
		configuredViews.addAll(SQL.selectColumnStrings("SELECT layer_name FROM user.service_layers WHERE portfolio_id = ?", new String[]{portfolioId}));
		return configuredViews;
	}

	/**
	 * Rebuilds the group from the package's current layers, keeping the user-visible state of
	 * overlays that still exist.
	 */
	public boolean updateGeoPackageGroup(GeoPackage geoPackage) {
		try {
			List<GeoPackageLayer> layers = new LinkedList<>();
			layers.addAll(geoPackage.getLayers());
			final List<Overlay> manageableOverlays = new LinkedList<>();
			final List<Overlay> sourceOverlays = new ArrayList<>();

			// A linked map keeps the source layers in layer order for view building.
			final Map<String, GeoPackageFeatureOverlay> sourceMap = new LinkedHashMap<>();

			// The old overlays are captured before anything is replaced, so their state can be
			// copied onto the rebuilt ones.
			final List<ManageableOverlay> originalOverlays = getManagableOverlays(geoPackage.getGeoPackageGroup().getOverlays());

			final Collection<GeoPackageViewOverlay> viewOverlays;
			// Staging tables are set up on each connection that is opened.
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				//create changes staging tables
				StagedChangesHelper.setupChangeStaging(db);

				for (GeoPackageLayer gpLayer : layers) {
					final ManageableOverlay overlay = gpLayer.getOverlay();
					if (overlay instanceof GeoPackageFeatureOverlay) {
						sourceMap.put(((GeoPackageFeatureOverlay) overlay).getLayerName(), (GeoPackageFeatureOverlay) overlay);
						((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().setHasFeatures(hasTableData(db, ((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().getTableName()));
					}
					sourceOverlays.add(overlay);
				}
				viewOverlays = getViewOverlays(geoPackage, db, layers, sourceMap);
			}

			final boolean hasViews = (viewOverlays != null && !viewOverlays.isEmpty());
			for (GeoPackageLayer gpLayer : layers) {
				geoPackage.add(gpLayer);
				if (!hasViews || !(gpLayer instanceof GeoPackageFeatureLayer)) {
					addToOverlays(manageableOverlays, gpLayer, false);
				}
			}
			if (hasViews) {
				try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
					//create changes staging tables
					StagedChangesHelper.setupChangeStaging(db);

					updateViewVisability(db, viewOverlays);
				}
				manageableOverlays.addAll(viewOverlays);
				for (ManageableOverlay manageableOverlay : viewOverlays) {
					identifierToOverlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
				}
				addNonViewFeatureLayers(viewOverlays, layers, manageableOverlays, false);
			}
			OverlayOrderMatcher.getInstance().sortByDisplayOrders(sourceOverlays);

			//update geopackage group with new overlay configuration
			geoPackage.getGeoPackageGroup().setHasViews(hasViews);
			geoPackage.getGeoPackageGroup().setSourceOverlays(sourceOverlays);
			geoPackage.getGeoPackageGroup().setFeatureLayers(getFeatureLayers(layers));

			//copy state from existing configuration
			if (hasViews) {
				// State, including display order, must be copied before sorting so the sort uses
				// the restored orders.
				updateOverlayState(originalOverlays, getManagableOverlays(manageableOverlays));
				OverlayOrderMatcher.getInstance().sortByDisplayOrders(manageableOverlays);
				geoPackage.getGeoPackageGroup().setOverlays(manageableOverlays);
			} else {
				updateOverlayState(originalOverlays, getManagableOverlays(sourceOverlays));
				geoPackage.getGeoPackageGroup().setOverlays(sourceOverlays);
			}
			if (!allGeoPackages.contains(geoPackage)) {
				allGeoPackages.add(geoPackage);
			}
			allDisconnectedGeoPackages.remove(geoPackage);
			geoPackage.getGeoPackageGroup().setScalePercent(geoPackage.getGeoPackageGroup().getScalePercent());
			return true;
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to initGeoPackage: " + geoPackage.getGeoPackageFile().toString(), e);
		}
		return false;
	}

	private List<ManageableOverlay> getManagableOverlays(List<Overlay> overlays) {
		final List<ManageableOverlay> managed = new ArrayList<>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof ManageableOverlay) {
				managed.add((ManageableOverlay) overlay);
			}
		}
		return managed;
	}

	/**
	 * Overlays are matched by unique identifier. New overlays with no match keep their defaults,
	 * and old ones with no match are dropped.
	 */
	private void updateOverlayState(List<ManageableOverlay> originalOverlays, List<ManageableOverlay> newOverlays) {
		final Map<String, ManageableOverlay> overlayMap = new HashMap<>();
		for (ManageableOverlay manageableOverlay : originalOverlays) {
			overlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
		}
		for (ManageableOverlay manageableOverlay : newOverlays) {
			if (overlayMap.containsKey(manageableOverlay.getUniqueIdentifier())) {
				final ManageableOverlay original = overlayMap.get(manageableOverlay.getUniqueIdentifier());
				manageableOverlay.setIsAddedToMap(original.isAddedToMap());
				manageableOverlay.setEnabled(original.isEnabled());
				manageableOverlay.setAlphaPercent(original.getAlphaPercent());
				if (manageableOverlay instanceof GeoPackageViewOverlay) {
					((GeoPackageViewOverlay) manageableOverlay).setIdentifiable(original.isIdentifiable());
				} else if (manageableOverlay instanceof GeoPackageFeatureOverlay) {
					((GeoPackageFeatureOverlay) manageableOverlay).setIdentifiable(original.isIdentifiable(), false);
				} else {
					manageableOverlay.setIdentifiable(original.isIdentifiable());
				}
				manageableOverlay.setDisplayOrder(original.getDisplayOrder());
				manageableOverlay.setScalePercent(original.getScalePercent());
				if (!manageableOverlay.getChildren().isEmpty()) {
					// Children are matched only within their matching parent, one level at a time.
					updateOverlayState(original.getChildren(), manageableOverlay.getChildren());
				}
			}
		}
	}

}
