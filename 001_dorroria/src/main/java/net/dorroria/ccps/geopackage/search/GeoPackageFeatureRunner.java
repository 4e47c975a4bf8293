/*
 * Searches the feature tables behind enabled GeoPackage feature overlays on the displayed map for
 * a keyword and returns the matches as result rows. executeSearch gathers the layers and skips
 * those that are not identifiable. When a layer's data columns are not yet populated, it fills
 * them from that layer's database. It then builds a parameterized where clause and hands it to
 * GeoPackageManager to load the matching features. Each feature gets the styles for its rule ids
 * from the layer's style package before it is wrapped in a row, and selecting a row opens the
 * feature's balloon on the map.
 */
package net.dorroria.ccps.geopackage.search;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

public class GeoPackageFeatureRunner extends SearchRunner implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {

        // Get the overlays that have geopackages
        MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
        // With no displayed map the search returns null rather than an empty result, and it does
        // the same further down when no layers are found.
        if (mapPanel == null) {
            return null;
        }
        List<GeoPackageFeatureLayer> gpkgLayers = new LinkedList<>();
        for (Overlay overlay : mapPanel.getOverlays()) {
            // Only enabled GeoPackage feature overlays contribute layers; the instanceof test
            // guards the casts that follow.
            if ((overlay instanceof GeoPackageFeatureOverlay) &&
                    (((GeoPackageFeatureOverlay)overlay).isEnabled())) {
                gpkgLayers.addAll(((GeoPackageFeatureOverlay)overlay).getGeoPackageLayers());
            }
        }

        if (gpkgLayers.isEmpty()) {
            return null;
        }
        List<ResultRow> resultRows = new LinkedList<>();
        for (GeoPackageFeatureLayer gpkgLayer : gpkgLayers) {
            if (!gpkgLayer.isIdentifiable()) {
                continue; //don't include this layer, as it's not identifiable.
            }
            if (!gpkgLayer.hasDataColumnsPopulated()) {
                GeoPackage geoPackage = gpkgLayer.getGeoPackage();

                // The database is opened only when columns are missing and is closed by
                // try-with-resources; an SQLException is logged and the layer is still searched.
                try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                    gpkgLayer.populateDataColumns(gpDatabase);
                } catch (SQLException e) {
                    LOG.error(GeoPackageFeatureRunner.class, e.getMessage(), e);
                }
            }
            //Run the search!
            StringBuilder sb = new StringBuilder();
            // Bind values are added in the same order as the placeholders appended to sb, so the
            // two lists must stay in step.
            List<String> bindObjects = new LinkedList<>();
            // The feature id is matched as a prefix and the title and description as substrings:
            // keyword Oak with both columns set gives where (feature.feature_id like ? or ft.T
            // like ? or ft.D like ?) bound to Oak%, %Oak%, %Oak%.
            sb.append("where (feature.feature_id like ?");
            bindObjects.add(searchCriteria.getKeyword() + "%");
            String titleCol = gpkgLayer.getTitleColumn();
            if (titleCol != null) {
                // Column names are appended as text because placeholders can only carry values;
                // the keyword itself is always bound, never concatenated.
                sb.append(" or ft.").append(titleCol).append(" like ?");
                bindObjects.add("%" + searchCriteria.getKeyword() + "%");
            }
            String descCol = gpkgLayer.getDescriptionColumn();
            if (descCol != null) {
                sb.append(" or ft.").append(descCol).append(" like ?");
                bindObjects.add("%" + searchCriteria.getKeyword() + "%");
            }
            sb.append(")");
            GeoPackageManager.AllFeatureInfo featureInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(
                    gpkgLayer, null, new GeoPackageManager.GeoPackageFeatureOverviewOptions()
                    .setCustomWhereClause(sb.toString()).setBindObjects(bindObjects));
            StylePackage stylePackage = gpkgLayer.findStylePackage();
            if ((featureInfo != null) && (featureInfo.getFeatures() != null)) {
                for (GeoPackageManager.FeaturePointers fp : featureInfo.getFeatures()) {
                    GeoPackageFeature feature = fp.getFeature();
                    // Every style rule id of the feature is looked up in the layer's style package
                    // and applied to the feature under its raw id.
                    for (GeoPackageManager.FlaggedLong styleIDlong : fp.getStyleRuleIds()) {
                        long styleID = styleIDlong.ruleId;
                        Style style = stylePackage.getAvailableStyle(styleID);
                        feature.updateStyle(feature.getRawId(), style);
                    }

                    resultRows.add(new GeoPackageFeatureResult(feature));
                }
            }

        }
        // A result is returned even when no layer matched, holding an empty row list.
        return new SearchResult(resultRows, this);
    }

    @Override
    @ScriptCallable
    public boolean shouldDisplayPinsOnMap() {
        return false;
    }

    /**
     * Keeps the feature so a later selection can show it; name, description and geometry are
     * copied from it once, at construction.
     */
    private class GeoPackageFeatureResult extends ResultRow {

        private GeoPackageFeature feature;

        private GeoPackageFeatureResult(GeoPackageFeature feature) {
            this.feature = feature;
            setName(feature.getTitle());
            setDescription(feature.getDescription());
            BufferedGeometry bg = feature.getBufferedGeometry();
            if (bg != null) {
                setGeometry(bg.getGeometry());
            }
        }

        @ScriptCallable
        @Override
        public void rowSelected() {
            // Uses whichever map panel is displayed at the moment of selection.
            MapPanel.getDisplayedMapPanel().showBalloonForFeature(feature);
        }
    }

}
