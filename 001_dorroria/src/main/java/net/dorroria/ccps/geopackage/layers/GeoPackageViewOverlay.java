/*
 * Shows features from several GeoPackage feature layers through a tree of nested view overlays,
 * where each view holds relations (table, column, value) that filter the features it covers. For
 * each layer, getExtendedQuery walks the enabled child views and builds a SQL where clause: a leaf
 * view's relations are ANDed, sibling branches are ORed, and the parent's clause is reused when
 * every relevant child is enabled. Per-feature alpha, enabled and identifiable states walk the
 * same tree with matches(), combined with the standalone layer overlay found in the shared
 * overlays map by layer identifier. fetchFeatures gathers features for every layer before updating
 * the viewport once. updateViews makes each view's enabled flag follow its children and writes
 * changes to the service_layers table.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageView;
import net.dorroria.ccps.geopackage.GeoPackageViewRelation;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageExtendedQuery;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A custom view
 */

public class GeoPackageViewOverlay extends GeoPackageFeatureOverlay implements CCPSLoadable {
	/**
	 * Layers drawn by this view; the first one supplies the unique identifier and
	 * getGeoPackageLayer, so those calls throw on an empty list.
	 */
	protected List<GeoPackageFeatureLayer> geoPackageLayers;
	protected GeoPackageView view;
	/**
	 * Maps a layer identifier to the standalone overlay for that layer; its enabled and
	 * identifiable flags can veto this view's, and its alpha percent scales the view's alpha.
	 */
	protected Map<String, GeoPackageFeatureOverlay> overlays;
	/**
	 * Union of all layer bounds, computed lazily by getBounds and then kept.
	 */
	protected Envelope bounds = null;
	protected boolean identifiable = true;

	public GeoPackageViewOverlay(GeoPackageView view, List<GeoPackageFeatureLayer> geoPackageLayers, Map<String, GeoPackageFeatureOverlay> overlays, String layerName) {
		this.geoPackageLayers = geoPackageLayers;
		this.layerName = layerName;
		this.view = view;
		this.overlays = overlays;

		// getDescription reads geoPackageLayers, so the list has to be assigned before this call.
		setOverlayDescription(getDescription());
		setOverlayTitle(layerName);
	}

	/**
	 * Joins layer titles with commas, e.g. titles Roads and Rivers give "Feature Types: Roads,
	 * Rivers"; an empty list gives "Feature Types: ".
	 */
	@ScriptCallable private String getDescription() {
		StringBuilder desc = new StringBuilder("Feature Types: ");
		for (Iterator<GeoPackageFeatureLayer> it = geoPackageLayers.iterator(); it.hasNext();) {
			GeoPackageFeatureLayer layer = it.next();
			desc.append(layer.getTitle());

			if (it.hasNext())
				desc.append(", ");
		}
		return desc.toString();
	}

	@ScriptCallable public String getLayerName() {
		return layerName;
	}

	/**
	 * Path of the first layer's GeoPackage, a dash, then this overlay's path in the tree;
	 * updateView uses it as the layer_name key when saving the enabled state.
	 */
	@ScriptCallable public String getUniqueIdentifier() {
		return geoPackageLayers.get(0).getGeoPackage().getGeoPackagePath() + "-" + getPathFromRoot();
	}

	@ScriptCallable public String getFeatureName() {
		return getLayerName();
	}

	/**
	 * Returns 0-255 with integer truncation at each step, e.g. tree alpha 0.5 gives 50, a source
	 * overlay at 80% gives 100*(0.5*0.8)=40, and 255*40/100=102.
	 */
	@Override public int getAlpha(DisplayableFeature feature) {
		if (feature != null) {
			// Any non-null feature is cast to GeoPackageFeature, so another feature type would
			// throw ClassCastException.
			GeoPackageFeature gpkgFeature = (GeoPackageFeature)feature;
			//get alpha of this specific feature
			int alpha = Double.valueOf(getAlpha(this, gpkgFeature) * 100D).intValue();
			//get alpha of this feature in its layer
			GeoPackageFeatureOverlay featureOverlay = overlays.get(((GeoPackageFeature) feature).getGeoPackageFeatureLayer().getIdentifier());
			if (featureOverlay != null) {
				alpha = Double.valueOf(100D * ((Integer.valueOf(alpha).doubleValue() / 100D) * (Integer.valueOf(featureOverlay.getAlphaPercent()).doubleValue()/ 100D))).intValue();
			} 
			
			return 255 * alpha / 100;
		}
		return super.getAlpha(feature);
	}
	
	/**
	 * Starts at 1 and only multiplies when this view is enabled, contains the feature's table and
	 * its relations match; otherwise the feature stays fully opaque from this view's side.
	 */
	private double getAlpha(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
		double alpha = 1;
		//check if this view has alpha 
		if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
			alpha *= (overlay.getAlphaPercent()/100D);
			//zoom into child views
			alpha *= getAlpha(overlay.getViewChildren(), gpkgFeature);
		}
		return alpha;
	}
	
	
	/**
	 * Multiplies the alpha of each enabled, matching child into one running value. A matching leaf
	 * ends the loop at once, so later siblings are ignored; e.g. non-leaf A at 50% whose leaf
	 * child is at 40% gives 0.2, then leaf sibling B at 50% makes 0.1, which is returned.
	 */
	private double getAlpha(List<GeoPackageViewOverlay> children, GeoPackageFeature gpkgFeature) {
		double alpha = 1;
		for (GeoPackageViewOverlay overlay : children) {
			if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
				alpha *= (overlay.getAlphaPercent()/100D);
				if (isLeafNode(overlay)) {
					//found a leaf node so for this child branch we have the alpha.
					return alpha;
				} else {
					//move further down the children and for any that match the feature we multiple the alpha by those values.
					alpha *= getAlpha(overlay.getViewChildren(), gpkgFeature);
				}
			}
		}
		return alpha;
	}
	
	@ScriptCallable public String getServiceEndpoint() {
		return "GEOPACKAGE";
	}

	/**
	 * The first layer's bounds are copied into a new Envelope so include() does not change the
	 * layer's own envelope. Once built, the result is cached, so later changes to layer bounds are
	 * not seen; an empty layer list leaves it null.
	 */
	@ScriptCallable public Envelope getBounds() {
		if (bounds == null) {
			for (GeoPackageFeatureLayer layer : geoPackageLayers) {
				if (bounds == null) {
					bounds = new Envelope(layer.getBounds().getSrs(), layer.getBounds().minX, layer.getBounds().minY, layer.getBounds().maxX, layer.getBounds().maxY);
				} else {
					bounds.include(layer.getBounds());
				}
			}
		}
		return bounds;
	}

	/**
	 * Fetches per layer through the superclass, passing the layer, and merges the results; null or
	 * empty results are skipped.
	 */
	public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
		Collection<DisplayableFeature> features = new ArrayList<DisplayableFeature>();
		for (GeoPackageFeatureLayer geoPackageLayer : geoPackageLayers) {
			Collection<DisplayableFeature> layerFeatures = super.fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer, overlays);
			if (layerFeatures != null && !layerFeatures.isEmpty())
				features.addAll(layerFeatures);
		}

		// update the view screen locations after fetch features
		if (cacheable && !CancelledOp.isCancelled()) {
			if (viewportChanged(mapViewport)) {
				updateViewViewPort(mapViewport);
			}
		}

		return features;
	}

	protected void updateViewPort(final MapViewport mapViewport) {
	} // suppressed; the view updates its viewport once after fetching all layers

	/**
	 * Calls the superclass version directly, going around this class's no-op updateViewPort
	 * override.
	 */
	private void updateViewViewPort(final MapViewport mapViewport) {
		super.updateViewPort(mapViewport);
	}

	/**
	 * The view's own relations for the table form the parent clause, and getRelations narrows it
	 * by the enabled children. The columns are then replaced with the cached set from the whole
	 * tree, and the layer's custom filter is ANDed in front, e.g. "status = 1" gives "(status = 1)
	 * AND (...)".
	 */
	protected GeoPackageExtendedQuery getExtendedQuery(GeoPackageFeatureLayer geoPackageLayer) {
		GeoPackageExtendedQuery query = getRelations(geoPackageLayer, getViewChildren(), getWhereClause(getView().getRelations(), geoPackageLayer.getTableName()), true);
		if (query != null) {
			query.setColumns(getQueryableColumns(geoPackageLayer));

			if (query != null) {
				String where = query.getWhere();
				// layer custom filters
				if (geoPackageLayer != null && geoPackageLayer.getLayerView() != null && !geoPackageLayer.getLayerView().isEmpty()) {
					where = "(" + geoPackageLayer.getLayerView() + ") AND " + where;
				}
				query.setWhere(where);
			}
		}
		return query;
	}

	/**
	 * Both maps are keyed by layer identifier and read together, so a column set is reused for
	 * 15000 ms after it is computed.
	 */
	private Map<String, Set<String>> cachedQueryableColumns = new HashMap<>();
	private Map<String, Long> queryableColumnsLastFetched = new HashMap<>();

	private Set<String> getQueryableColumns(AbstractGeoPackageFeatureLayer geoPackageLayer) {
		Set<String> columns = cachedQueryableColumns.get(geoPackageLayer.getIdentifier());
		Long time = queryableColumnsLastFetched.get(geoPackageLayer.getIdentifier());
		//cache columns for future requests
		if (columns == null || time == null || System.currentTimeMillis() - time >= 15000) {
			columns = getQueryableColumns(this, geoPackageLayer);
			cachedQueryableColumns.put(geoPackageLayer.getIdentifier(), columns);
			queryableColumnsLastFetched.put(geoPackageLayer.getIdentifier(), System.currentTimeMillis());
		}
		return columns;
	}

	/**
	 * Collects the column of every relation on this table from this view and, recursively, from
	 * its children. Descent stops at any view that lacks the table, and the set removes
	 * duplicates.
	 */
	private Set<String> getQueryableColumns(GeoPackageViewOverlay view, AbstractGeoPackageFeatureLayer geoPackageLayer) {
		Set<String> columns = new HashSet<>();
		//this view has to contain this layer
		if (hasLayer(view, geoPackageLayer.getTableName())) {
			//pull out columns
			for (GeoPackageViewRelation relation : view.getView().getRelations()) {
				//only non-empty columns of this table
				if (relation.getTable().equals(geoPackageLayer.getTableName()) && relation.getColumn() != null && !relation.getColumn().isEmpty()) {
					columns.add(relation.getColumn());
				}
			}
			//go for all children wanting to have distinct columns anyway
			for (GeoPackageViewOverlay child : view.getViewChildren()) {
				columns.addAll(getQueryableColumns(child, geoPackageLayer));
			}
		}
		return columns;
	}
	
	/**
	 * A disabled standalone overlay for the layer hides it regardless of the tree; otherwise the
	 * tree decides.
	 */
	protected boolean isEnabled(AbstractGeoPackageFeatureLayer geoPackageLayer) {
		//check if the overlay in the map is disabled
		GeoPackageFeatureOverlay featureOverlay = overlays.get(geoPackageLayer.getIdentifier());
		if (featureOverlay != null && !featureOverlay.isEnabled()) {
			return false;
		}
		//dont render node if children have no path to this node
		return isEnabled(this, geoPackageLayer);
	}
	
	/**
	 * True only if some enabled path runs from this view down to an enabled leaf holding the
	 * table. A view with no children gives false, because allDisabled is true for an empty list;
	 * leaves are accepted only by their parent's loop.
	 */
	private boolean isEnabled(GeoPackageViewOverlay view, AbstractGeoPackageFeatureLayer geoPackageLayer) {
		if (view.getChildren() != null && view.isEnabled()) {
			if (!hasLayer(view, geoPackageLayer.getTableName())) {
				return false;
			}
			//are all children disabled on this parent
			if (allDisabled(view.getViewChildren(), geoPackageLayer)) {
				return false;
			} else {
				for (GeoPackageViewOverlay child : view.getViewChildren()) {
					if (child.isEnabled() && isLeafNode(child) && hasLayer(child, geoPackageLayer.getTableName())) {
						return true;
					}  else if (isEnabled(child, geoPackageLayer)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True when no child is both enabled and holding the table, including for an empty list.
	 */
	private boolean allDisabled(List<GeoPackageViewOverlay> children, AbstractGeoPackageFeatureLayer geoPackageLayer) {
		for (GeoPackageViewOverlay relation : children) {
			if (relation.isEnabled() && relation.hasLayer(relation, geoPackageLayer.getTableName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Table names are compared with exact, case-sensitive equality.
	 */
	private boolean hasLayer(GeoPackageViewOverlay child, String tableName) {
		for (GeoPackageFeatureLayer layer : child.getGeoPackageLayers()) {
			if (layer.getTableName().equals(tableName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses getChildren rather than getViewChildren, so a view with any child overlay of another
	 * type is not a leaf.
	 */
	private boolean isLeafNode(GeoPackageViewOverlay child) {
		return child.getChildren().isEmpty();
	}
	
	//children can be empty
	public boolean allEnabled(List<GeoPackageViewOverlay> children, GeoPackageFeatureLayer geoPackageLayer) {
		if (children == null || children.isEmpty()) {
			return true; //no children so all visible 
		}
		for (GeoPackageViewOverlay relation : children) {
			if (relation.hasLayer(relation, geoPackageLayer.getTableName())) {
				if (relation.isEnabled() && relation.allEnabled(relation.getViewChildren(), geoPackageLayer)) {
					//good
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Filters getChildren down to view overlays and returns a new list on each call.
	 */
	@ScriptCallable public List<GeoPackageViewOverlay> getViewChildren() {
		List<GeoPackageViewOverlay> overlays = new ArrayList<>();
		for (ManageableOverlay overlay : getChildren()) {
			if (overlay instanceof GeoPackageViewOverlay) {
				GeoPackageViewOverlay viewOverlay = (GeoPackageViewOverlay) overlay; 
				overlays.add(viewOverlay);
			}
		}
		return overlays;
	}
	

	/**
	 * If all relevant children are enabled and an enabled matching leaf is reached, the parent's
	 * clause is returned unchanged. Otherwise each enabled leaf's own clause is ORed in, and each
	 * non-leaf child recurses with its own clause as the parent. E.g. leaf A (type=road) enabled
	 * and leaf B (type=river) disabled give only A's clause; with both enabled the parent's clause
	 * is used.
	 */
	private GeoPackageExtendedQuery getRelations(GeoPackageFeatureLayer geoPackageLayer, List<GeoPackageViewOverlay> children, GeoPackageExtendedQuery parentClause, boolean allParentEnabled) {
		GeoPackageExtendedQuery viewQuery = new GeoPackageExtendedQuery();
		Set<String> columns = new HashSet<>();
		// The local columns set is the query's own set, so every later columns.addAll lands in the
		// returned query.
		viewQuery.setColumns(columns);
		StringBuilder where = new StringBuilder();
		boolean allEnabled = allEnabled(children, geoPackageLayer);
		boolean hasChildrenEnabled = hasChildrenEnabled(children, geoPackageLayer);
		boolean seperateChildren = false;
		for (GeoPackageViewOverlay child : children) {
			//is this child matching this layer?
			if (child.isEnabled() && hasLayer(child, geoPackageLayer.getTableName())) {
				//is this child a leaf node?
				if (isLeafNode(child)) {
					//if all children are enabled then use the parent where
					if (allEnabled) {
						//put where and get out
						viewQuery.setWhere(parentClause.getWhere());
						viewQuery.getColumns().addAll(parentClause.getColumns());
						return viewQuery;
					} else {
						seperateChildren = true;
						//children not all enabled so get this ones where and continue through list 
						if (where.toString().isEmpty()) {
							//pull out where clause from this leaf node
							GeoPackageExtendedQuery query = getWhereClause(child.getView().getRelations(), geoPackageLayer.getTableName());
							where.append(query.getWhere());
							columns.addAll(query.getColumns());
						} else {
							//pull out where clause from this leaf node
							GeoPackageExtendedQuery query = getWhereClause(child.getView().getRelations(), geoPackageLayer.getTableName());
							//OR in this child's where, if it has one
							where.append((query.getWhere() != null && !query.getWhere().trim().isEmpty()) ? " OR " + query.getWhere() : "");
							columns.addAll(query.getColumns());
						}		
					}
				} else {
					// The child's own relations become the parent clause for its subtree, so an
					// intact subtree returns exactly that clause.
					if (child.getViewChildren() != null && !child.getViewChildren().isEmpty()) {						
						GeoPackageExtendedQuery parent = getWhereClause(child.getView().getRelations(), geoPackageLayer.getTableName());
						GeoPackageExtendedQuery whereClause = getRelations(geoPackageLayer, child.getViewChildren(), parent, allEnabled);						
						//if not all enabled we want to check all view branches 
						if (!parent.getWhere().equals(whereClause.getWhere()) || !allEnabled || seperateChildren) {
							seperateChildren = true;
							//add the where clause and continue
							if (where.toString().isEmpty()) {
								where.append(whereClause.getWhere());
								columns.addAll(whereClause.getColumns());
							} else {							
								where.append((whereClause.getWhere() != null && !whereClause.getWhere().trim().isEmpty()) ? " OR " + whereClause.getWhere() : "");
								columns.addAll(whereClause.getColumns());
							}
						}
					}
				}
			}
		}
		//do any children have where clauses to append?
		if (!hasChildrenEnabled) {
			//no enabled children, so no where clause
			viewQuery.setWhere("");
		} else if(seperateChildren) {
			//children seperated
			viewQuery.setWhere(where.toString());
		} else {
			//children still intact
			viewQuery.setWhere(parentClause.getWhere());
			viewQuery.getColumns().addAll(parentClause.getColumns());
		}
		return viewQuery;
	}

	/**
	 * True when at least one child is enabled and holds the table; with none, getRelations yields
	 * an empty where.
	 */
	private boolean hasChildrenEnabled(List<GeoPackageViewOverlay> children, GeoPackageFeatureLayer geoPackageLayer) {
		for (GeoPackageViewOverlay child : children) {
			if (child.isEnabled() && hasLayer(child, geoPackageLayer.getTableName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Builds "(a AND b)" from relations on the table with a non-empty column. A value compares
	 * case-insensitively to the trimmed column with quotes doubled, e.g. Road's becomes
	 * upper('Road''s'); a null value matches null or blank. With no such relation, the where is ""
	 * and the column set is empty.
	 */
	private GeoPackageExtendedQuery getWhereClause(Set<GeoPackageViewRelation> relations, String table) {
		StringBuilder where = new StringBuilder();
		where.append("(");
		Set<String> columns = new HashSet<>();
		for (GeoPackageViewRelation relation : relations) {
			if (relation.getTable().equals(table) && relation.getColumn() != null && !relation.getColumn().isEmpty()) {
				// The builder still holding only "(" means this is the first condition, so no AND
				// is needed yet.
				if (!where.toString().equals("("))
					where.append(" AND ");
				columns.add(relation.getColumn());
				if (relation.getValue() != null) {
					where.append("upper(trim(ft." + relation.getColumn() + ")) = upper('" + relation.getValue().replace("'", "''") + "')");
				} else {
					where.append("(ft." + relation.getColumn() + " is null or trim(ft." + relation.getColumn() + ") = '')");
				}
			}
		}
		if (where.toString().equals("("))
			return new GeoPackageExtendedQuery("", columns);
		where.append(")");
		return new GeoPackageExtendedQuery(where.toString(), columns);
	}



	/**
	 * Keeps only GeoPackage features that are identifiable through the view tree; features of
	 * other types are dropped.
	 */
	public List<DisplayableFeature> locateFeatures(float x, float y) {
		List<DisplayableFeature> features = super.locateFeatures(x, y);

		List<DisplayableFeature> displayable = new ArrayList<DisplayableFeature>();
		for (DisplayableFeature feature : features) {			
			if (feature instanceof GeoPackageFeature) {
				GeoPackageFeature gpkgFeature = (GeoPackageFeature)feature;
				if (isIdentifiable(this, gpkgFeature)) {
					displayable.add(feature);
				}
			}
		}
		return displayable;
	}

	/**
	 * Same filtering as the screen-coordinate version, applied to a hit at a map point.
	 */
	@Override public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
		List<DisplayableFeature> features = super.locateFeatures(mapPointD, mapView);

		List<DisplayableFeature> displayable = new ArrayList<DisplayableFeature>();
		for (DisplayableFeature feature : features) {			
			if (feature instanceof GeoPackageFeature) {
				GeoPackageFeature gpkgFeature = (GeoPackageFeature)feature;
				if (isIdentifiable(this, gpkgFeature)) {
					displayable.add(feature);
				}
			}
		}
		return displayable;
	}

	/**
	 * Pairs the layer identifier with its queryable columns, so two lookups share a key only when
	 * both are equal.
	 */
	public Object getFeaturesKey(AbstractGeoPackageFeatureLayer geoPackageLayer) {
		return new FeaturesKey(geoPackageLayer.getIdentifier(), getQueryableColumns(geoPackageLayer));
	}

	/**
	 * Value key with null-tolerant equals and hashCode over both fields, suitable for hash-based
	 * maps.
	 */
	private class FeaturesKey {
		private String layerId;
		private Set<String> queryableColumns;

		private FeaturesKey(String layerId, Set<String> queryableColumns) {
			this.layerId = layerId;
			this.queryableColumns = queryableColumns;
		}

		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((layerId == null) ? 0 : layerId.hashCode());
			result = prime * result + ((queryableColumns == null) ? 0 : queryableColumns.hashCode());
			return result;
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FeaturesKey other = (FeaturesKey) obj;
			if (layerId == null) {
				if (other.layerId != null)
					return false;
			} else if (!layerId.equals(other.layerId))
				return false;
			if (queryableColumns == null) {
				if (other.queryableColumns != null)
					return false;
			} else if (!queryableColumns.equals(other.queryableColumns))
				return false;
			return true;
		}
	}

	/**
	 * Returns as soon as any layer reports a hit.
	 */
	@Override public boolean detectHit(PointD mapPointD, MapView mapView) {
		for (GeoPackageFeatureLayer geoPackageLayer : geoPackageLayers) {
			if (detectHit(mapPointD, mapView, geoPackageLayer))
				return true;
		}
		return false;
	}

	/*
	 * Geopackage feature is identifiable across all
	 */
	private boolean isIdentifiable(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
		//check if the overlay in the map is not identifiable
		GeoPackageFeatureOverlay featureOverlay = overlays.get(gpkgFeature.getGeoPackageFeatureLayer().getIdentifier());
		// The standalone layer overlay can turn identification off for every view.
		if (featureOverlay != null && !featureOverlay.isIdentifiable()) {
			return false;
		}

		// This view must be enabled, hold the feature's table and match its relations; a view with
		// no children then gives false, since only a matching leaf below can return true.
		if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
			if (!overlay.isIdentifiable()) {
				return false;
			}
			return isIdentifiable(overlay.getViewChildren(), gpkgFeature);
		}
		return false;
	}

	/**
	 * The first enabled, matching child decides alone: not identifiable gives false, a leaf gives
	 * true, otherwise its children decide; later siblings are never checked.
	 */
	private boolean isIdentifiable(List<GeoPackageViewOverlay> children, GeoPackageFeature gpkgFeature) {    	
		for (GeoPackageViewOverlay overlay : children) {
			if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
				if (!overlay.isIdentifiable()) {
					return false;
				}
				if (isLeafNode(overlay)) {
					return true;
				}
				return isIdentifiable(overlay.getViewChildren(), gpkgFeature);
			}
		}
		return false;
	}

	/**
	 * Follows the same path as identification, with the enabled flag as the test.
	 */
	public boolean isEnabled(GeoPackageFeature feature) {
		return isEnabled(this, feature);
	}    

	private boolean isEnabled(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
		//check if the overlay in the map is disabled
		GeoPackageFeatureOverlay featureOverlay = overlays.get(gpkgFeature.getGeoPackageFeatureLayer().getIdentifier());
		if (featureOverlay != null && !featureOverlay.isEnabled()) {
			return false;
		}

		if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
			if (!overlay.isEnabled()) {
				return false;
			}
			return isEnabled(overlay.getViewChildren(), gpkgFeature);
		}
		return false;
	}

	private boolean isEnabled(List<GeoPackageViewOverlay> children, GeoPackageFeature gpkgFeature) {    	
		for (GeoPackageViewOverlay overlay : children) {
			if (overlay.isEnabled() && hasLayer(overlay, gpkgFeature.getTableName()) && matches(overlay, gpkgFeature)) {
				if (!overlay.isEnabled()) {
					return false;
				}
				if (isLeafNode(overlay)) {
					return true;
				}
				return isEnabled(overlay.getViewChildren(), gpkgFeature);
			}
		}
		return false;
	}

	/**
	 * Every relation on the feature's table must hold, and relations on other tables are ignored,
	 * so no relations means a match. A null or empty value requires empty feature data; otherwise
	 * the comparison ignores case but not surrounding spaces, e.g. value "Road" matches "road" but
	 * not " road".
	 */
	private boolean matches(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
		//do we filter on this column?
		for (GeoPackageViewRelation relation : overlay.getView().getRelations()) {            
			if (relation.getTable().equals(gpkgFeature.getTableName())) {
				String relationData = relation.getValue();
				String featureData = gpkgFeature.getData(relation.getColumn());

				if (relationData == null || relation.getValue().equals("")) {
					if (featureData != null && !featureData.equals(""))
						return false;
				} else {
					if (featureData == null || !relationData.equalsIgnoreCase(featureData)) {
						return false;
					} //otherwise, its okay
				}
			}
		}
		return true;
	}    

	@ScriptCallable public boolean isIdentifiable() {
		return identifiable;
	}

	@ScriptCallable public void setIdentifiable(boolean identifiable) {
		this.identifiable = identifiable;
	}

	@Override public boolean hasDeferredLabels() {
		return true;
	}

	@Override public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@ScriptCallable public List<GeoPackageFeatureLayer> getGeoPackageLayers() {
		return geoPackageLayers;
	}

	public GeoPackageView getView() {
		return view;
	}

	public Map<String, GeoPackageFeatureOverlay> getSourceOverlays() {
		return overlays;
	}

	/**
	 * Recursive: with no children it gives false; otherwise it is true when children differ in
	 * enabled state or any child is itself partially selected.
	 */
	@ScriptCallable public boolean isPartiallySelected() {
		// if there is a differing enable status with its children
		Boolean enabled = null;
		for (GeoPackageViewOverlay child : getViewChildren()) {
			if (enabled == null) {
				enabled = child.isEnabled();
			} else if (enabled != child.isEnabled()) {
				return true;
			}
		}
		// or there is a differing partially selected status with its children
		for (GeoPackageViewOverlay child : getViewChildren()) {
			if (child.isPartiallySelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the Boolean setter callable from scripts.
	 */
	@ScriptCallable public void setEnabled(Boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Does nothing when no map panel is displayed; otherwise each top-level view overlay loses its
	 * cached features and then has its enabled tree recalculated.
	 */
	@ScriptCallable public void updateViews(int portfolioId) {
		if (MapPanel.getDisplayedMapPanel() != null) {								
			for (Overlay overlay : MapPanel.getDisplayedMapPanel().getOverlays()) {
				if (overlay instanceof GeoPackageViewOverlay) {
					GeoPackageViewOverlay view = (GeoPackageViewOverlay)overlay;
					view.clearCachedFeatures();
					updateView(view, portfolioId);
				}
			}
		}
	}

	/**
	 * Decides the parent from its children's current flags and only then recurses into them, so a
	 * child's own update does not feed back into this parent during the same pass. The row is
	 * written only when the flag actually changes.
	 */
	public void updateView(GeoPackageViewOverlay view, int portfolioId) {
		//call recursively for all children to check states
		// if all children are turned off then set this overlay off
		if (view.childrenDisabled()) {
			if (view.isEnabled()) {
				SQL.execute("update user.service_layers set enabled = ? where portfolio_id = ? and layer_name = ?", new Object[] {false, portfolioId, view.getUniqueIdentifier()});
			}
			view.setEnabled(false);
		} else 
			if (view.childrenEnabled()) {
				if (!view.isEnabled()) {
					SQL.execute("update user.service_layers set enabled = ? where portfolio_id = ? and layer_name = ?", new Object[] {true, portfolioId, view.getUniqueIdentifier()});
				}
				view.setEnabled(true);
			}
		for (GeoPackageViewOverlay child : view.getViewChildren()) {
			updateView(child, portfolioId);
		}	
	}

	/**
	 * False for a view without view children, so updateView never changes a leaf's own flag.
	 */
	@ScriptCallable public boolean childrenDisabled() {
		if (getViewChildren().isEmpty()) {
			return false;
		}
		for (GeoPackageViewOverlay child : getViewChildren()) {
			if (child.isEnabled()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when any view child is enabled; false for none.
	 */
	@ScriptCallable public boolean childrenEnabled() {
		if (getViewChildren().isEmpty()) {
			return false;
		}
		for (GeoPackageViewOverlay child : getViewChildren()) {
			if (child.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws when there are no layers, because of get(0).
	 */
	@ScriptCallable public GeoPackageFeatureLayer getGeoPackageLayer() {
		//default to first layer
		return geoPackageLayers.get(0);
	}

	/**
	 * Pushes the scale to every layer before storing it on the overlay itself.
	 */
	@Override public void setScalePercent(Integer scalePercent) {
		for (GeoPackageFeatureLayer geoPackageLayer : geoPackageLayers) {
			geoPackageLayer.setScalePercent(scalePercent);
		}
		super.setScalePercent(scalePercent);
	}

	/**
	 * True if at least one layer allows editing.
	 */
	@ScriptCallable public boolean hasEditPermission() {
		for (GeoPackageFeatureLayer layer : getGeoPackageLayers()) {
			if (layer.hasEditPermission()) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Searches level by level: at the first level where any child's name contains viewName, that
	 * whole sibling list is returned, including non-matching siblings; otherwise each child is
	 * searched the same way and the results are merged.
	 */
	public List<GeoPackageViewOverlay> getViews(String viewName) {
		List<GeoPackageViewOverlay> brokenOutViews = new ArrayList<GeoPackageViewOverlay>();
		if (childrenHaveViewName(viewName, getViewChildren())) {
			brokenOutViews.addAll(breakOutViews(viewName, getViewChildren()));
		} else {
			for (GeoPackageViewOverlay view : getViewChildren()) {
				brokenOutViews.addAll(getViews(viewName, view));
			}
		}
		return brokenOutViews;
	}

	/**
	 * Hands back the sibling list as given, so callers receive the children themselves.
	 */
	private Collection<? extends GeoPackageViewOverlay> breakOutViews(String viewName, List<GeoPackageViewOverlay> viewChildren) {
		return viewChildren;
	}

	private Collection<? extends GeoPackageViewOverlay> getViews(String viewName, GeoPackageViewOverlay view) {
		List<GeoPackageViewOverlay> brokenOutViews = new ArrayList<GeoPackageViewOverlay>();
		if (childrenHaveViewName(viewName, view.getViewChildren())) {
			brokenOutViews.addAll(breakOutViews(viewName, view.getViewChildren()));
		} else {
			for (GeoPackageViewOverlay viewChild : view.getViewChildren()) {
				brokenOutViews.addAll(getViews(viewName, viewChild));
			}
		}
		return brokenOutViews;
	}

	/**
	 * Case-insensitive substring test on each child's layer name.
	 */
	private boolean childrenHaveViewName(String viewName, List<GeoPackageViewOverlay> children) {
		for (GeoPackageViewOverlay child : children) {
			if (child.getLayerName().toLowerCase().contains(viewName.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the layer name so that lists and trees display the view by name.
	 */
	@Override public String toString() {
		return layerName;
	}
}
