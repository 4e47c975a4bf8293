/*
 * Connects editable GeoPackage feature overlays to the drawing canvas through one shared instance.
 * refreshOverlays must run first: it captures the displayed map panel's GeoPackage groups, and
 * until then the lookup methods return null. removeDrawCanvasFeature turns a selected GeoPackage
 * feature into an editable canvas copy, hides the original and remembers the pairing by canvas id.
 * editDrawCanvasFeature later uses that pairing to write the dragged geometry back, clear the hide
 * overrides and evict the group's cached features. The class also finds snap targets and projects
 * points onto them, and refuses drawing when the selected layer's styles allow only smaller
 * scales.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.DynamicStyleExpression;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasHost;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.draw.SnappingDrawCanvasHost;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.GeometryUtils;

public class GeoPackageDrawCanvasHost implements SnappingDrawCanvasHost, CCPSLoadable  {
    /**
     * Created eagerly; every caller shares this instance and its state.
     */
    private static GeoPackageDrawCanvasHost instance = new GeoPackageDrawCanvasHost();
    /**
     * Null until refreshOverlays finds a displayed map panel, and set back to null when none is
     * shown.
     */
    private List<GeoPackageGroup> gpkgGroups = null;
    /**
     * Maps a canvas feature id, such as "roads-42", to the selected feature it was built from.
     * Entries are added in removeDrawCanvasFeature and removed when the edit finishes or is
     * cancelled.
     */
    private HashMap<String, DisplayableFeature> canvasIdToDisplayable = new HashMap<>();
    private String snapToFeatureType = null;
    /**
     * Set by each getSnapFeatureAt call, including a reset to null on a miss, so it always
     * reflects the most recent lookup.
     */
    private GeoPackageFeature lastSnapFeature = null;
    private String snapToFeatureTitle = null;
    private GeoPackageFeatureLayer selectedFeatureLayer = null;
    private List<GeoPackageAssociatedFeature> associatedData = null;

    @ScriptCallable
    public static GeoPackageDrawCanvasHost getInstance() {
        return instance;
    }

    @ScriptCallable
    public void refreshOverlays() {
        MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
        if (mapPanel != null) {
            gpkgGroups = mapPanel.getAllGroupOverlaysOfType(GeoPackageGroup.class);
        } else {
            gpkgGroups = null;
        }
    }


    /**
     * New drawings are not kept by this host.
     */
    @Override
    public void addDrawCanvasFeature(DrawCanvasFeature activeFeature) {
    }


    @Override
    public void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature) {
        // A cancel still goes through the full edit path, but it passes false to dragFinished and
        // skips the route attribute update and route point persistence.
        editDrawCanvasFeature(activeFeature, true);
    }


    @Override
    public void editDrawCanvasFeature(DrawCanvasFeature activeFeature) {
        editDrawCanvasFeature(activeFeature, false);
    }


    public void editDrawCanvasFeature(DrawCanvasFeature activeFeature, boolean cancelled) {
        // Clears every hide override, including the one set by removeDrawCanvasFeature, so the
        // original feature is shown again.
        GeoPackageFeatureOverrides.clearAllOverrides();
        // Removing the entry means a second call for the same canvas id falls back to the search
        // below.
        DisplayableFeature feature = canvasIdToDisplayable.remove(activeFeature.getId());
        // If the canvas feature isn't mapped, find the matching editable feature in the overlays.
        if (feature == null) {
            Collection<DisplayableFeature> features = getFeatures();
            if (features != null) {
                for (Feature _feature : features) {
                    if (_feature instanceof GeoPackageFeature) {
                        GeoPackageFeature draggableFeature = (GeoPackageFeature) _feature;
                        // Only editable features are considered, and the first match wins.
                        if (draggableFeature.hasEditPermission() &&
                                draggableFeature.matchesOtherFeature(activeFeature)) {
                            feature = draggableFeature;
                            break;
                        }
                    }
                }
            }
        }
        if (feature != null) {
            GeoPackageFeature draggableFeature = (GeoPackageFeature) feature;
            // Canvas geometry is converted to EPSG:4326 before it is handed back to the GeoPackage
            // feature.
            draggableFeature.dragLocationUpdated(Converter.convert(activeFeature.getBufferedGeometry().getGeometry(),
                    SRS.EPSG4326));
            GeoPackageFeatureLayer layer = draggableFeature.getGeoPackageFeatureLayer();
            if (draggableFeature instanceof GeoPackageRouteFeature && !cancelled) {
                Geometry routeLine = draggableFeature.getGeometry();
                if (routeLine instanceof LineString) {
                    Map<String, String> attributes = new HashMap<>();
                    // Route attributes are recomputed from the edited line, and the feature is
                    // written only when this produced at least one attribute.
                    GeoPackageRouteKeeper.addRouteLineAttributes(layer, (LineString) routeLine, attributes);
                    if (!attributes.isEmpty()) {
                        GeoPackageFeatureWriter.updateFeature(layer, draggableFeature, attributes, false, false, false);
                    }
                }
            }
            // The flag commits the drag on edit and discards it on cancel.
            draggableFeature.dragFinished(!cancelled);
            // route features persist their route points
            if (!cancelled && (activeFeature instanceof DrawCanvasRouteFeature)) {
                ((DrawCanvasRouteFeature) activeFeature).persistRoutePoints();
            }
            // tell all overlays in the group to evict their features so that they'll be refetched when they redraw
            GeoPackage gpkg = layer.getGeoPackage();
            // Clears the cache of every drawable overlay in the feature's GeoPackage group, not
            // just its own layer, and then invalidates each one so it refetches on redraw.
            for (GeoPackageFeatureOverlay overlay : gpkg.getGeoPackageGroup().getDrawableFeatureOverlays()) {
                overlay.clearCachedFeatures();
                overlay.invalidateOverlay();
            }
        }
    }


    @Override
    public DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature) {
        Collection<DisplayableFeature> features = getFeatures();
        if (features != null) {
            DrawCanvasFeature drawCanvasFeature = null;
            for (Feature feature : features) {
                DrawCanvasPanel.DrawMode dm;
                if (feature instanceof GeoPackageFeature) {
                    GeoPackageFeature draggableFeature = (GeoPackageFeature) feature;
                    if (draggableFeature.matchesOtherFeature(currentlySelectedFeature)) {
                        // The canvas id joins the layer identifier and feature id, for example
                        // layer "roads" and feature 42 give "roads-42".
                        String id = draggableFeature.getGeoPackageFeatureLayer().getIdentifier() + "-" + draggableFeature.getId();
                        // When the geometry qualifies as a circle it is replaced by a Circle, so
                        // the mode check below picks BufferedPoint.
                        Circle cGeo = GeometryUtils.getCircleIfCircle(draggableFeature.getBufferedGeometry().getGeometry());
                        if (cGeo != null) {
                            draggableFeature.getBufferedGeometry().setGeometry(cGeo);
                        }
                        if (draggableFeature instanceof GeoPackageRouteFeature) {
                            GeoPackageRouteKeeper.augmentRouteFeature((GeoPackageRouteFeature) draggableFeature);
                            drawCanvasFeature = new DrawCanvasRouteFeature((GeoPackageRouteFeature) draggableFeature, id);
                        } else {
                            // Draw mode follows the geometry: a Circle gives BufferedPoint and a
                            // Point gives Point. A closed shape gives Box for label features and
                            // Region otherwise, and anything else gives Path.
                            boolean isLabel = draggableFeature.hasColumnWithMeaning("label_text");
                            if (draggableFeature.getBufferedGeometry().getGeometry() instanceof Circle) {
                                dm = DrawCanvasPanel.DrawMode.BufferedPoint;
                            } else if (draggableFeature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                                dm = DrawCanvasPanel.DrawMode.Point;
                            } else {
                                if (draggableFeature.getBufferedGeometry().getGeometry().isClosed()) {
                                    if (isLabel) {
                                        dm = DrawCanvasPanel.DrawMode.Box;
                                    } else {
                                        dm = DrawCanvasPanel.DrawMode.Region;
                                    }
                                } else {
                                    dm = DrawCanvasPanel.DrawMode.Path;
                                }
                            }
                            drawCanvasFeature = new DrawCanvasFeature(dm, null, id);
                            if (isLabel) {
                                Style featureStyle = draggableFeature.getStyle();
                                // The label expression is evaluated once against this feature, so
                                // the canvas shows fixed text rather than the expression.
                                String text = FeatureRenderer.evaluateExpression(
                                        draggableFeature.getStyle().getLabelExpression(), draggableFeature, featureStyle);
                                Style drawStyle = drawCanvasFeature.getStyle();
                                drawStyle.setLabelExpression(text);
                                drawStyle.setTextPlacement(featureStyle.getTextPlacement());
                                // Text colour and font are copied only when the feature resolves
                                // them to non-blank values, so otherwise the canvas style keeps
                                // its own.
                                if (featureStyle.getTextColor() != null) {
                                    String textColor = featureStyle.getTextColor(feature);
                                    if (textColor != null && !textColor.trim().equals("")) {
                                        drawStyle.setTextColor(textColor);
                                    }
                                }
                                if (featureStyle.getFontFamily() != null) {
                                    String fontFamily = featureStyle.getFontFamily(feature);
                                    if (fontFamily != null && !fontFamily.trim().equals("")) {
                                        drawStyle.setFontFamily(fontFamily);
                                    }
                                }
                                // Boolean text flags are passed as the strings "true" or "false".
                                drawStyle.setTextBold("" + featureStyle.isTextBold(feature));
                                drawStyle.setTextItalic("" + featureStyle.isTextItalic(feature));
                                drawStyle.setTextUnderline("" + featureStyle.isTextUnderline(feature));
                                drawStyle.setHaloColour(featureStyle.getHaloColour());
                                drawStyle.setHaloRadius(featureStyle.getHaloRadius());
                            }
                        }
                        // A cloned geometry lets canvas edits proceed without changing the
                        // feature's geometry until editDrawCanvasFeature writes it back.
                        drawCanvasFeature.setBufferedGeometry(new BufferedGeometry((Geometry) draggableFeature.getBufferedGeometry().getGeometry().clone()));
                        draggableFeature.dragLocationUpdated(null);
                        // The map stores the selected feature, not the matched one, under the
                        // canvas id.
                        canvasIdToDisplayable.put(drawCanvasFeature.getId(), currentlySelectedFeature);
                        // The original is hidden so that only the canvas copy is visible while
                        // editing.
                        GeoPackageFeatureOverrides.hideFeature(draggableFeature);
                        return drawCanvasFeature;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Collects features in the current viewport from every enabled drawable overlay. It returns
     * null before refreshOverlays has run, and an empty list when nothing is found.
     */
    private Collection<DisplayableFeature> getFeatures() {
        if (gpkgGroups == null) {
            return null;
        }
        List<DisplayableFeature> features = new ArrayList<>();
        for (GeoPackageGroup group : gpkgGroups) {
            List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
            if (overlays != null && !overlays.isEmpty()) {
                for (GeoPackageFeatureOverlay overlay : overlays) {
                    if (overlay.isEnabled()) {
                        Collection<DisplayableFeature> _features = overlay.fetchFeatures(MapPanel.getDisplayedMapPanel().
                                getCurrentMapView().getViewport(), true, true, null);
                        if (_features != null && !_features.isEmpty()) {
                            features.addAll(_features);
                        }
                    }
                }
            }
        }
        return features;
    }


    @Override
    public List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y) {
        if (gpkgGroups == null) {
            return null;
        }
        if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().isDisableFeatureIdentifiability()) {
            // don't allow geopackage features to be selected
            return null;
        }
        List<DisplayableFeature> features = new ArrayList<>();
        for (GeoPackageGroup group : gpkgGroups) {
            List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
            if (overlays != null && !overlays.isEmpty()) {
                for (GeoPackageFeatureOverlay overlay : overlays) {
                    if (overlay.isEnabled() && overlay.hasEditPermission()) {
                        List<DisplayableFeature> _features = overlay.locateFeatures(x, y);
                        if (_features != null && !_features.isEmpty()) {
                            for (DisplayableFeature feature : _features) {
                                features.add(feature);
                            }
                        }
                    }
                }
            }
        }
        return features;
    }


    @Override
    public List<DrawCanvasFeature> getDrawCanvasFeatures() {
        return null;
    }


    @Override
    public void clearAllDrawCanvasFeatures() {
    }

    @ScriptCallable
    public void setSnapToFeatureType(String snapToFeatureType) {
        this.snapToFeatureType = snapToFeatureType;
    }

    @ScriptCallable
    public void setSnapToFeatureTitle(String snapToFeatureId) {
        this.snapToFeatureTitle = snapToFeatureId;
    }

    @ScriptCallable
    public void setSelectedFeatureLayer(GeoPackageFeatureLayer selectedFeatureLayer) {
        this.selectedFeatureLayer = selectedFeatureLayer;
    }

    public GeoPackageFeatureLayer getSelectedFeatureLayer() {
        return this.selectedFeatureLayer;
    }


    @Override
    public boolean isSnappingRequired() {
        // only snap when snapToFeatureType is not null
        return snapToFeatureType != null;
    }


    @Override
    public DisplayableFeature getSnapFeatureAt(float x, float y) {
        if (gpkgGroups == null) {
            return null;
        }
        for (GeoPackageGroup group : gpkgGroups) {
            List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
            if (overlays != null && !overlays.isEmpty()) {
                for (GeoPackageFeatureOverlay overlay : overlays) {
                    if (overlay.isEnabled() && (snapToFeatureType == null ||
                            snapToFeatureType.equals(overlay.getGeoPackageLayer().getNativeIdentifier()))) {
                        List<DisplayableFeature> _features = overlay.locateFeatures(x, y);
                        if (_features != null && !_features.isEmpty()) {
                            for (DisplayableFeature feature : _features) {
                                if (!(feature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) &&
                                        (snapToFeatureTitle == null || snapToFeatureTitle.equals(((GeoPackageFeature) feature).getTitle()))) {
                                    lastSnapFeature = (GeoPackageFeature) feature;
                                    return feature;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reset on a miss so that getLastSnapFeature never reports a stale target.
        lastSnapFeature = null;
        return null;
    }

    public GeoPackageFeature getLastSnapFeature() {
        return lastSnapFeature;
    }

    public void clearLastSnappedFeature() {
        lastSnapFeature = null;
    }

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point getSnapPoint(DisplayableFeature snapFeature,
                                                                        net.dorroria.ccps.obj.panel.map.geometry.Point sourcePoint) {
        // Snapping works only against line geometry; other shapes yield null.
        LineString lineString = getFeatureLineString((GeoPackageFeature) snapFeature);
        if (lineString == null) {
            return null;
        }
        return GeometryUtils.projectPointOntoLine(sourcePoint, lineString);
    }

    private LineString getFeatureLineString(GeoPackageFeature feature) {
        if (MapPanel.getDisplayedMapPanel() == null ||
                MapPanel.getDisplayedMapPanel().getCurrentMapView() == null) {
            return null;
        }
        // Uses the geometry as rendered in the current viewport, so the result is null unless that
        // rendering is a LineString.
        Geometry geom = FeatureRenderer.getFeatureBounds(MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(),
                feature, false);
        if (geom instanceof LineString) {
            return (LineString) geom;
        } else {
            return null;
        }
    }


    @Override
    public DrawCanvasHost.PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode drawMode) {
        GeoPackageFeatureLayer gpkgFeatureLayer = getSelectedFeatureLayer();
        if (drawMode != null && !drawMode.equals(DrawCanvasPanel.DrawMode.None) && gpkgFeatureLayer != null) {
            StylePackage stylePackage = gpkgFeatureLayer.findStylePackage();
            if (stylePackage != null) {
                List<DynamicStyleExpression> dynamicStyleExpressions = stylePackage.getDynamicStyleExpressions();
                if (dynamicStyleExpressions != null) {
                    // The scan starts at Double.MIN_NORMAL, so if no styles are found the check
                    // below is skipped.
                    double maxScaleDenom = Double.MIN_NORMAL;
                    for (DynamicStyleExpression dynamicStyleExpression : dynamicStyleExpressions) {
                        List<DynamicStyle> dynamicStyles = dynamicStyleExpression.getDynamicStyles();
                        if (dynamicStyles != null) {
                            for (DynamicStyle ds : dynamicStyles) {
                                // Each style's maximum denominator is multiplied by the layer's
                                // factor. For example, 25000 with a factor of 2 gives 50000.
                                maxScaleDenom = Math.max(ds.getMaxScaleDenom() * gpkgFeatureLayer.getScaleDenominatorFactor(), maxScaleDenom);
                            }
                        }
                    }
                    if (maxScaleDenom > Double.MIN_NORMAL) {
                        double scale = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().adjustedScale();
                        // With a limit of 50000 and a viewport scale of 60000, drawing is refused
                        // with a message ending "must be drawn below 1:50000".
                        if (scale > maxScaleDenom) {
                            return PermittedToDrawResponse.getNotPermittedResponse(gpkgFeatureLayer.getTitle() +
                                    " must be drawn below 1:" + (long) maxScaleDenom);
                        }
                    }
                }
            }
        }
        return null;
    }


    @ScriptCallable
    public List<GeoPackageAssociatedFeature> getAssociatedData() {
        return associatedData;
    }


    @ScriptCallable
    public void setAssociatedData(List<GeoPackageAssociatedFeature> associatedData) {
        this.associatedData = associatedData;
    }

}
