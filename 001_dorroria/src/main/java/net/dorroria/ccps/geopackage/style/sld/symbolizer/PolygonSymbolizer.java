/*
 * Builds a Style for an SLD polygon symbolizer at one zoom level, feature and viewport. Parsing is
 * handed to SEStyleConverter in the constructor. toStyle applies the stroke through the inherited
 * handleStroke, reads the solid fill colour and opacity from the Fill's parameter map, and
 * resolves a graphic fill to a fill pattern. Pattern lookup tries a numeric reference id, then an
 * external URL, then a symbol stored in the feature's GeoPackage.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import java.net.URL;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.se.Fill;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.se.Stroke;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.DisplacementPoint;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ExternalGraphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.SLDGraphic;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.w3c.dom.Element;

public class PolygonSymbolizer extends AbstractSLDSymbolizer {

    private String geometryPropertyName;
    /**
     * A Fill may carry both plain parameters and a graphic fill; when both are present, both are
     * applied.
     */
    private Fill fill;
    private Stroke stroke;
    private DisplacementPoint displacement;
    private ParameterValue perpendicularOffset;

    public PolygonSymbolizer(Element symbolizerElement) {
        parse(symbolizerElement);
    }

    private void parse(Element symbolizerElement) {
        SEStyleConverter.parsePolygonSymbolizer(symbolizerElement, this);
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        Style style = new Style();

        // The stroke is handled first and writes into the same Style; the call is made even when
        // the stroke is null, so that case is left to handleStroke.
        handleStroke(getStroke(), style, zoomLevel, feature, viewport);

        if (getFill() != null) {
            if (getFill().getParamaters() != null) {
                Map<String, ParameterValue> params = getFill().getParamaters();
                // Only the "fill" and "fill-opacity" keys are read; other entries in the map have
                // no effect here.
                if (params.containsKey("fill")) {
                    style.setFillColor(params.get("fill").getValue(zoomLevel, feature).toString());
                }
                if (params.containsKey("fill-opacity")) {
                    // Opacity is parsed from the value's string form, so "0.5" gives 0.5, and a
                    // non-numeric value throws NumberFormatException out of toStyle.
                    style.setFillOpacity(Double.valueOf(params.get("fill-opacity").getValue(zoomLevel, feature).toString()));
                }
            }

            if (getFill().getGraphicFill() != null) {
                Graphic graphic = getFill().getGraphicFill();
                // A graphic fill with no graphics is ignored; otherwise only the first graphic is
                // used, and only if it is an ExternalGraphic.
                if (graphic.getGraphics() != null && !graphic.getGraphics().isEmpty()) {
                    SLDGraphic sldGraphic = graphic.getGraphics().iterator().next();

                    GeoPackage gpkg = feature.getGeoPackage();

                    if (sldGraphic instanceof ExternalGraphic) {
                        ExternalGraphic externalGraphic = ((ExternalGraphic) sldGraphic);
                        if (externalGraphic.getOnlineResource() != null) {
                            String href = externalGraphic.getOnlineResource().getHref();
                            String id = getImageId(href);
                            if (id != null) {
                                try {
                                    // A numeric id is stored as a pattern reference id; anything
                                    // else falls through to URL parsing.
                                    Long symbolId = Long.valueOf(id);
                                    style.setFillPatternRefId(symbolId);
                                } catch (Exception ignore) {
                                    try {
                                        new URL(id);
                                        // Unlike the point marker, the pattern image uses the
                                        // single-argument ExternalUrl and Image constructors.
                                        style.setFillPattern(new Image(new ExternalUrl(id)));
                                    } catch (Exception _ex) {
                                        // With no GeoPackage, an id that is neither numeric nor a
                                        // URL leaves no fill pattern.
                                        if (gpkg != null) {
                                            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile())) {
                                                // The three-table join is used when the symbol
                                                // content table exists; otherwise, or if the probe
                                                // throws SQLException, the pattern is read from
                                                // gpkgext_symbols by symbol_id.
                                                if (GeoPackageManager.hasTable(db, "gpkgext_symbol_content")) {
                                                    style.setFillPattern(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols gs left join gpkgext_symbol_images gsi on gs.id = gsi.symbol_id left join gpkgext_symbol_content gsc on gsi.content_id = gsc.id", "gs.symbol", "gsc.format", "gsc.content", id))));
                                                } else {
                                                    style.setFillPattern(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols", "symbol_id", "content_type", "symbol", id))));
                                                }
                                            } catch (SQLException ex) {
                                                style.setFillPattern(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols", "symbol_id", "content_type", "symbol", id))));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        // Always non-null, and it may hold only stroke settings.
        return style;
    }

    public String getGeometryPropertyName() {
        return geometryPropertyName;
    }

    public void setGeometryPropertyName(String geometryPropertyName) {
        this.geometryPropertyName = geometryPropertyName;
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public DisplacementPoint getDisplacement() {
        return displacement;
    }

    public void setDisplacement(DisplacementPoint displacement) {
        this.displacement = displacement;
    }

    public ParameterValue getPerpendicularOffset() {
        return perpendicularOffset;
    }

    public void setPerpendicularOffset(ParameterValue perpendicularOffset) {
        this.perpendicularOffset = perpendicularOffset;
    }
}
