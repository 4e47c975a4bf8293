/*
 * Turns a parsed SLD point symbolizer into a Style for one zoom level, feature and viewport. The
 * constructor passes the element and this instance to SEStyleConverter, and toStyle then reads
 * only the Graphic. Displacement, rotation, opacity and size expressions are evaluated against the
 * zoom and feature. The first graphic may then be resolved, in order, to an image reference id, a
 * web URL or a symbol stored in the feature's GeoPackage.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import java.net.URL;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ExternalGraphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.SLDGraphic;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.DeviceCapabilities;

import org.w3c.dom.Element;

public class PointSymbolizer extends AbstractSLDSymbolizer {

    private static final Logger LOG = LoggerFactory.getLogger();

    private String geometryPropertyName;
    /**
     * Holds the marker definition; when it is null, toStyle returns a Style with nothing set.
     */
    private Graphic graphic;

    public PointSymbolizer(Element symbolizerElement) {
        parse(symbolizerElement);
    }

    private void parse(Element symbolizerElement) {
        SEStyleConverter.parsePointSymbolizer(symbolizerElement, this);
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        Style style = new Style();
        if (graphic != null) {
            if (graphic.getDisplacementPoint() != null) {
                // Each offset is evaluated, parsed as a double from its string form, converted by
                // toPixels against the viewport and truncated to int; X and Y are read without
                // null checks, so a displacement point must supply both.
                style.setDeltaX(toPixels(Double.valueOf(graphic.getDisplacementPoint().getX().getValue(zoomLevel, feature).toString()), viewport).intValue());
                style.setDeltaY(toPixels(Double.valueOf(graphic.getDisplacementPoint().getY().getValue(zoomLevel, feature).toString()), viewport).intValue());
            }
            if (graphic.getRotation() != null) {
                // The value is round-tripped through Double, so the Style gets a normalized number
                // string, e.g. 45 becomes "45.0"; a non-numeric value throws NumberFormatException
                // out of toStyle.
                style.setRotation(Double.valueOf(graphic.getRotation().getValue(zoomLevel, feature).toString()).toString());
            }
            if (graphic.getOpacity() != null) {
                style.setImageOpacity(Double.valueOf(graphic.getOpacity().getValue(zoomLevel, feature).toString()));
            }
            if (graphic.getSize() != null) {
                String sizeValue = graphic.getSize().getValue(zoomLevel, feature).toString();
                // A size of the form scale(n) sets a relative image scale, and any other value is
                // read as a size.
                if (sizeValue.contains("scale")) {
                    try {
                        String[] pieces = sizeValue.split("[\\(\\)]"); //  # --> scale(0.9)
                        // Splitting "scale(0.9)" on the parentheses gives ["scale", "0.9"], so the
                        // factor is the second piece; a malformed factor is only logged and the
                        // scale stays unset.
                        if (pieces.length > 1) {
                            style.setImageScale(Double.valueOf(pieces[1]));
                        }
                    } catch (NumberFormatException nfe) {
                        LOG.error(SEStyleConverter.class, nfe.getMessage(), nfe);
                    }
                } else {
                    try {
                        boolean inMetres = false; // TODO: get if we are starting with pixels or metres
                        if (inMetres) {
                            // convert it to pixels, snapped to a multiple of 5
                            Double snappedSize = 5 * Math.ceil(Math.abs(toPixels(Double.valueOf(sizeValue), viewport).doubleValue() / 5));
                            style.setImageSize(snappedSize.intValue());
                        } else {
                            // Pixel sizes are truncated, so "12.7" gives 12; unparseable text is
                            // logged and leaves the size unset.
                            style.setImageSize(Double.valueOf(sizeValue).intValue());
                        }
                    } catch (NumberFormatException nfe) {
                        LOG.error(SEStyleConverter.class, nfe.getMessage(), nfe);
                    }
                }
            }

            // The image is resolved only when a scale was set, the size is at least 10, or no size
            // was given; e.g. size 8 leaves the Style without an image, while scale(0.5) keeps it.
            // Only the first entry of the graphics collection is used.
            if (graphic.getGraphics() != null && !graphic.getGraphics().isEmpty() && (style.getImageScale() != null || style.getImageSize() >= 10 || graphic.getSize() == null)) {
                SLDGraphic sldGraphic = graphic.getGraphics().iterator().next();

                GeoPackage gpkg = feature.getGeoPackage();

                if (sldGraphic instanceof ExternalGraphic) {
                    ExternalGraphic externalGraphic = ((ExternalGraphic) sldGraphic);
                    if (externalGraphic.getOnlineResource() != null) {
                        String href = externalGraphic.getOnlineResource().getHref();
                        // A null id from the inherited getImageId skips image resolution entirely.
                        String id = getImageId(href);
                        if (id != null) {
                            try {
                                // A numeric id becomes an image reference id. Anything else is
                                // tried as a URL, and only if both fail is the id looked up in the
                                // GeoPackage.
                                Long symbolId = Long.valueOf(id);
                                style.setImageRefId(symbolId);
                            } catch (Exception ignore) {
                                try {
                                    new URL(id);
                                    style.setImage(new Image(new ExternalUrl(id, false), false, !DeviceCapabilities.isDesktop()));
                                } catch (Exception _ex) {
                                    // Without a GeoPackage on the feature, an id that is neither
                                    // numeric nor a URL leaves the Style with no image.
                                    if (gpkg != null) {
                                        // The database is opened only to probe the schema and is
                                        // closed by try-with-resources; the image itself is
                                        // addressed by the URI that constructURI builds.
                                        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile())) {
                                            // When the symbol content table exists, the URI joins
                                            // symbols to images to content and selects on
                                            // gs.symbol; otherwise it reads symbol and
                                            // content_type directly from gpkgext_symbols, keyed by
                                            // symbol_id.
                                            if (GeoPackageManager.hasTable(db, "gpkgext_symbol_content")) {
                                                style.setImage(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols gs left join gpkgext_symbol_images gsi on gs.id = gsi.symbol_id left join gpkgext_symbol_content gsc on gsi.content_id = gsc.id", "gs.symbol", "gsc.format", "gsc.content", id))));
                                            } else {
                                                style.setImage(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols", "symbol_id", "content_type", "symbol", id))));
                                            }
                                        } catch (SQLException ex) {
                                            // If opening or probing the database fails, the
                                            // single-table form is used so the image is still set.
                                            style.setImage(new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols", "symbol_id", "content_type", "symbol", id))));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Returned even when nothing was set, so callers always receive a non-null Style.
        return style;
    }

    public String getGeometryPropertyName() {
        return geometryPropertyName;
    }

    public void setGeometryPropertyName(String geometryPropertyName) {
        this.geometryPropertyName = geometryPropertyName;
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
    }
}
