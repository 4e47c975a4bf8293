package net.dorroria.ccps.geopackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.toc.GroupDefinition;
import net.dorroria.ccps.geopackage.toc.TOCGroup;
import net.dorroria.ccps.geopackage.views.ViewVisibility;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Builds map overlays from GeoPackage layers, nesting them under views or TOC groups when the
 * package defines them.
 */
public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Maps each added overlay's unique identifier to the overlay, so it can be looked up later.
     */
    private final Map<String, ManageableOverlay> identifierToOverlayMap;


    /**
     * Keeps only feature layers, in their original order.
     */
    private List<GeoPackageFeatureLayer> getFeatureLayers(List<GeoPackageLayer> layers) {
        List<GeoPackageFeatureLayer> featureLayers = new ArrayList<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                featureLayers.add((GeoPackageFeatureLayer) layer);
            }
        }
        return featureLayers;
    }



    private void updateViewVisability(SQLiteDatabase db,
                                      Collection<GeoPackageViewOverlay> viewOverlays) {
        // Looks the table up in sqlite_master first, so packages without the visibility extension
        // are skipped instead of raising an error.
        final String visabilityQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_view_visability'";

        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(visabilityQuery, null);
            final boolean hasViewsVisability = cursor.moveToNext();
            cursor.close();

            if (hasViewsVisability) {
                List<ViewVisibility> visabilities = getViewsVisability(db);
                for (ViewVisibility visability : visabilities) {
                    setVisability(visability, viewOverlays);
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void setVisability(ViewVisibility visability, Collection<GeoPackageViewOverlay> viewOverlays) {
        if (viewOverlays != null) {
            for (GeoPackageViewOverlay view : viewOverlays) {
                visability.enableMatched(view, 0);
            }
        }
    }

    private List<ViewVisibility> getViewsVisability(SQLiteDatabase db) {
        final String visabilityQuery = "SELECT path, visible FROM gpkgext_view_visability";
        List<ViewVisibility> visabilities = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(visabilityQuery, null);
            while (cursor.moveToNext()) {
                String visible = cursor.getString(1);
                // A null visible column counts as visible. Otherwise only "true", in any case,
                // gives true, so "1" or "yes" give false.
                visabilities.add(new ViewVisibility(cursor.getString(0), visible == null ? true : Boolean.parseBoolean(visible)));
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return visabilities;
    }

    private void addNonViewFeatureLayers(Collection<GeoPackageViewOverlay> viewOverlays,
                                         List<GeoPackageLayer> layers,
                                         List<Overlay> manageableOverlays,
                                         boolean enable) {
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer fLayer = (GeoPackageFeatureLayer) layer;
                // Feature layers shown through a view are not also added on their own. 3D tile
                // layers are always added and ignore the enable flag. Other layer kinds are
                // skipped here.
                if (!layerInViews(fLayer, viewOverlays)) {
                    addToOverlays(manageableOverlays, fLayer, enable);
                }
            } else if (layer instanceof GeoPackage3DTileLayer) {
                ManageableOverlay overlay = layer.getOverlay();
                manageableOverlays.add(overlay);
                identifierToOverlayMap.put(overlay.getUniqueIdentifier(), overlay);
            }
        }
    }

    private void addToOverlays(List<Overlay> manageableOverlays, GeoPackageLayer gpLayer, boolean enable) {
        if (gpLayer instanceof GeoPackageTileLayer
                || gpLayer instanceof GeoPackageElevationLayer
                || (gpLayer instanceof GeoPackageFeatureLayer && ((GeoPackageFeatureLayer) gpLayer).hasFeatures())) {
            ManageableOverlay manageOverlay = gpLayer.getOverlay();
            // The flag only switches overlays on. It never disables one that is already enabled.
            if (enable) {
                manageOverlay.setEnabled(true);
            }
            if (manageOverlay != null) {
                manageableOverlays.add(manageOverlay);
            }
            // Entries are keyed by unique identifier, so a later overlay with the same identifier
            // replaces the earlier one.
            identifierToOverlayMap.put(manageOverlay.getUniqueIdentifier(), manageOverlay);
        }
    }

    private boolean layerInViews(GeoPackageFeatureLayer fLayer,
                                 Collection<GeoPackageViewOverlay> viewOverlays) {
        // viewOverlays must not be null. Layers match by identifier, not by object identity.
        for (GeoPackageViewOverlay view : viewOverlays) {
            for (GeoPackageFeatureLayer featureLayer : view.getGeoPackageLayers()) {
                if (featureLayer.getIdentifier().equals(fLayer.getIdentifier())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Collection<GeoPackageViewOverlay> getViewOverlays(GeoPackage geoPackage,
                                                              SQLiteDatabase db,
                                                              List<GeoPackageLayer> layers,
                                                              Map<String, GeoPackageFeatureOverlay> overlays) {
        // Presence checks only. Each cursor is closed before the next query reuses the variable.
        final String viewsSchemaQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_view'";
        final String groupsSchemaQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_toc_groups'";


        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(viewsSchemaQuery, null);
            final boolean hasViews = cursor.moveToNext();
            cursor.close();
            cursor = db.rawQuery(groupsSchemaQuery, null);
            final boolean hasGroups = cursor.moveToNext();
            cursor.close();

            // Views take precedence over TOC groups
            if (hasViews) {
                return getViews(geoPackage, db, layers, overlays);
            } else if (hasGroups) {
                return getGroups(db, layers, overlays);
            }
            // Returns null when the package has neither gpkgext_view nor gpkgext_toc_groups, or
            // when a query fails, so callers must allow for null.
            return null;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private Collection<GeoPackageViewOverlay> getGroups(SQLiteDatabase db,
                                                        List<GeoPackageLayer> layers,
                                                        Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<>();
        final String groupsQuery = "SELECT id,parent,title FROM " +
                "gpkgext_toc_groups ORDER BY id";

        final String definitionsQuery = "SELECT id,groupId,table_name,definition FROM " +
                "gpkgext_toc_group_definitions ORDER BY id";
        SQLiteCursor cursor = null;
        try {
            Map<Integer, TOCGroup> groupMap = new HashMap<>();
            List<TOCGroup> baseGroups = new ArrayList<>();
            cursor = db.rawQuery(groupsQuery, null);
            while (cursor.moveToNext()) {
                TOCGroup group = getTOCGroup(cursor);
                groupMap.put(group.getId(), group);
                // Parent id 0 marks a top-level group. With rows in id order, a child is attached
                // only if its parent's id came first. A group whose parent id is larger or absent
                // is neither top-level nor attached, so it drops out of the tree.
                if (group.getParentId() == 0) {
                    baseGroups.add(group);
                } else if (groupMap.containsKey(group.getParentId())) {
                    groupMap.get(group.getParentId()).addChild(group);
                    group.setParentGroup(groupMap.get(group.getParentId()));
                }
            }
            cursor.close();

            cursor = db.rawQuery(definitionsQuery, null);
            while (cursor.moveToNext()) {
                GroupDefinition definition = getDefinition(cursor);
                // Definitions that name a group id not in gpkgext_toc_groups are ignored.
                if (groupMap.containsKey(definition.getGroupId())) {
                    groupMap.get(definition.getGroupId()).addDefinition(definition);
                }
            }

            for (TOCGroup baseGroup : baseGroups) {
                overlays.add(getViewOverlay(baseGroup, groupMap, getLayerMap(layers), sourceOverlays));
            }

        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return overlays;
    }

    private GeoPackageViewOverlay getViewOverlay(TOCGroup group,
                                                 Map<Integer, TOCGroup> groupMap,
                                                 Map<String, GeoPackageFeatureLayer> layerMap,
                                                 Map<String, GeoPackageFeatureOverlay> overlays) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<GeoPackageFeatureLayer>();
        Map<String, GeoPackageFeatureLayer> map = new HashMap<String, GeoPackageFeatureLayer>();
        for (GroupDefinition defintion : group.getAllDefinitions()) {
            // Keying by table name means a table named in several definitions of one group is
            // copied once.
            map.put(defintion.getTableName(), layerMap.get(defintion.getTableName()).copy());
        }
        layers.addAll(map.values());
        // A group without a title is shown as "Undefined". Every group overlay starts enabled, and
        // children are built recursively.
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(new GeoPackageView(group), layers, overlays, group.getTitle() == null ? "Undefined" : group.getTitle());
        overlay.setEnabled(true);
        List<ManageableOverlay> viewOverlays = new ArrayList<ManageableOverlay>();

        for (TOCGroup child : group.getChildrenGroups()) {
            viewOverlays.add(getViewOverlay(child, groupMap, layerMap, overlays));
        }
        overlay.setChildren(viewOverlays);
        return overlay;
    }


    private GroupDefinition getDefinition(SQLiteCursor cursor) {
        return new GroupDefinition(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }

    private TOCGroup getTOCGroup(SQLiteCursor cursor) {
        return new TOCGroup(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
    }

    private Collection<GeoPackageViewOverlay> getViews(GeoPackage geoPackage, SQLiteDatabase db,
                                                       List<GeoPackageLayer> layers,
                                                       Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<>();
        SQLiteCursor cursor = null;
        try {
            List<String> columns = new ArrayList<>();
            Map<Long, List<GeoPackageView>> views = new LinkedHashMap<>();
            Map<Long, GeoPackageView> viewsMap = new LinkedHashMap<>();
            List<GeoPackageView> baseViews = new ArrayList<>();
            cursor = db.rawQuery("SELECT id, column, parent from gpkgext_view ORDER BY id", null);
            Long viewId = 0L;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String column = cursor.getString(1);
                long parentId = cursor.getLong(2);
                List<GeoPackageView> distinctViews = null;

                // %TABLE% makes one view per layer instead of one per distinct column value
                if ("%TABLE%".equalsIgnoreCase(column)) {
                    distinctViews = getLayerViews(layers, id, parentId, viewsMap, viewId, column);
                } else {
                    Map<String, Set<String>> distinctVals = getDistinctValues(layers, column, db);
                    distinctViews = getDistinctViews(distinctVals, id, parentId, viewsMap, viewId, column);
                    columns.add(column);
                }
                // Parent 0 marks a top-level view. Other views are gathered under their parent row
                // id for nesting later.
                if (parentId == 0) {
                    baseViews.addAll(distinctViews);
                } else if (views.containsKey(parentId)) {
                    views.get(parentId).addAll(distinctViews);
                } else {
                    views.put(parentId, distinctViews);
                }
            }
            Map<String, Set<String>> combinations = new HashMap<>();
            if (!columns.isEmpty()) {
                // View columns are recorded on the package once, in the order the view rows were
                // read.
                geoPackage.getViewFields().addAll(columns);
                for (GeoPackageLayer layer : layers) {
                    addCombinations(layer, combinations, db, columns);

                }
            }

            for (GeoPackageView baseView : baseViews) {
                GeoPackageViewOverlay baseOverlay = getViewOverlay(baseView, views, viewsMap, getLayerMap(layers), sourceOverlays, null, db, combinations, columns);
                // A null base overlay is dropped rather than added.
                if (baseOverlay != null) {
                    overlays.add(baseOverlay);
                }
            }

        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Top-level view overlays are ordered by title in reverse natural order, so "B" comes
        // before "A".
        Collections.sort(overlays, new Comparator<GeoPackageViewOverlay>() {
            @Override
            public int compare(GeoPackageViewOverlay o1, GeoPackageViewOverlay o2) {
                String title1 = o1.getOverlayTitle();
                String title2 = o2.getOverlayTitle();

                return title2.compareTo(title1);
            }
        });
        return overlays;

    }

    private void addCombinations(GeoPackageLayer layer, Map<String, Set<String>> combinations, SQLiteDatabase db, List<String> columns) {
        SQLiteCursor cursor = null;
        StringBuilder select = new StringBuilder();
        List<String> queryableColumns = new ArrayList<>();
        Set<String> combos = new HashSet<>();
        try {
            for (String column : columns) {
                // Only columns the layer's table actually has go into the select, and the key is
                // left empty when none do.
                if (!hasTableColumn(db, layer.getTableName(), column)) {
                    continue;
                }
                queryableColumns.add(column);
                if (!select.toString().isEmpty()) {
                    select.append(",");
                }
                select.append(column);
            }
            if (select.length() > 0) {
                String query;
                // With a staged table, rows from the layer table and its staged table are read
                // together, so pending edits add combinations too.
                boolean hasStagedTable = hasTable(db, "staged", layer.getTableName());

                if (hasStagedTable) {
                    query = "SELECT " + select.toString() + " FROM (" +
                            "SELECT " + select.toString() + " FROM " + layer.getTableName() + " " +
                            "UNION ALL " +
                            "SELECT " + select.toString() + " FROM  " + StagedChangesHelper.getTableName(db, layer.getTableName()) + " " +
                            ")";
                } else {
                    query = "SELECT " + select.toString() + " FROM  " + layer.getTableName();
                }
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < queryableColumns.size(); i++) {
                        String val = cursor.getString(i);
                        if (!key.toString().isEmpty()) {
                            key.append("-");
                        }
                        // A null or blank value is appended as the text "null", so columns (a, b)
                        // with a row ("x ", " ") give the key "x-null". The parts follow the order
                        // of queryableColumns.
                        key.append(val == null ? null : val.trim().isEmpty() ? null : val.trim());
                    }
                    combos.add(key.toString());
                }
            }
            combinations.put(layer.getTableName(), combos);

        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private List<GeoPackageView> getLayerViews(List<GeoPackageLayer> layers, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<>();
        for (GeoPackageLayer layer : layers) {
            // Builds one view per layer, titled with the layer title. The empty column and value
            // in the relation tie the view to the whole table.
            GeoPackageView view = new GeoPackageView(viewId, id, layer.getTitle(), parentId);
            view.setColumn(column);
            view.addRelation(new GeoPackageViewRelation(viewId, layer.getTableName(), "", ""));
            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }
        return distinctViews;
    }


    private List<GeoPackageView> getDistinctViews(Map<String, Set<String>> distinctMap, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<>();
        Set<String> distinctVals = getDistinctVals(distinctMap);

        for (String distinctVal : distinctVals) {
            // Builds one view per distinct value across all tables, titled with that value.
            GeoPackageView view = new GeoPackageView(viewId, id, distinctVal, parentId);
            view.setColumn(column);
            for (Map.Entry<String, Set<String>> entry : distinctMap.entrySet()) {
                // Matching ignores case: the value "red" links this view to every table whose
                // distinct values hold "RED" or "Red". A null value matches tables that have null,
                // including blank strings.
                Set<String> ucaseSet = new LinkedHashSet<>();
                for (String s : entry.getValue()) {
                    ucaseSet.add(s == null ? null : s.toUpperCase());
                }
                if (ucaseSet.contains(distinctVal == null ? null : distinctVal.toUpperCase())) {
                    view.addRelation(new GeoPackageViewRelation(viewId, entry.getKey(), column, distinctVal));
                }

            }
            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }
        return distinctViews;
    }

    private Set<String> getDistinctVals(Map<String, Set<String>> distinctMap) {
        Set<String> vals = new HashSet<>();
        for (Set<String> set : distinctMap.values()) {
            vals.addAll(set);
        }
        normalizeCase(vals);
        return vals;
    }

    private Map<String, Set<String>> getDistinctValues(List<GeoPackageLayer> layers, String column, SQLiteDatabase db) {
        Map<String, Set<String>> vals = new LinkedHashMap<>();
        SQLiteCursor cursor = null;
        for (GeoPackageLayer layer : layers) {
            try {
                // A layer without the column is left out of the map rather than given an empty
                // set. A query failure also skips just that layer.
                if (!hasTableColumn(db, layer.getTableName(), column)) {
                    continue;
                }

                Set<String> distinct = new LinkedHashSet<>();
                String query;
                boolean hasStagedTable = hasTable(db, "staged", layer.getTableName());

                // The outer DISTINCT removes values that appear in both the layer table and its
                // staged table.
                if (hasStagedTable) {
                    query = "SELECT DISTINCT(" + column + ") FROM (" +
                            "SELECT DISTINCT(" + column + ") FROM " + layer.getTableName() + " " +
                            "UNION ALL " +
                            "SELECT DISTINCT(" + column + ") FROM  " + StagedChangesHelper.getTableName(db, layer.getTableName()) + " " +
                            ")";
                } else {
                    query = "SELECT DISTINCT(" + column + ") FROM  " + layer.getTableName();
                }
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    // Blank or whitespace-only values count as null, so " " and "" merge with SQL
                    // NULL into one view.
                    distinct.add(value == null ? null : value.trim().isEmpty() ? null : value.trim());
                }
                normalizeCase(distinct);
                vals.put(layer.getTableName(), distinct);
                cursor.close();
            } catch (SQLException e) {
                continue;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return vals;
    }

}
