/*
 * Base for symbolizers that holds a unit of measure and vendor options, and gives subclasses
 * helpers for building a Style. toPixels turns a length into screen pixels according to the unit,
 * using the viewport for metre values. handleStroke evaluates the stroke's named parameters for a
 * zoom level and feature, passes lengths through toPixels, and writes colour, width, cap, join,
 * opacity, dash pattern and offset onto the Style. For a graphic stroke it resolves the first
 * graphic's href through getImageId into a pattern reference id, an external URL, or a symbol
 * lookup in the feature's GeoPackage. The unit in effect at call time decides every conversion.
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
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.se.GraphicStroke;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.se.Stroke;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ExternalGraphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.SLDGraphic;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public abstract class AbstractSLDSymbolizer implements SLDSymbolizer {
    /**
     * Unit Of Measurement for symbolizer
     */
    private UOM uom;

    /**
     * A special type of enumeration that has a code associated with each entry
     */
    public enum UOM {
        /**
         * Each constant carries the unit URI that getUOM compares against.
         */
        METRE("http://www.opengeospatial.org/se/units/metre"),
        FOOT("http://www.opengeospatial.org/se/units/foot"),
        PIXEL("http://www.opengeospatial.org/se/units/pixel");

        private String code;

        UOM( String code ) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Changing the code alters the constant for every user of the enum, and getUOM then
         * matches the new value.
         */
        public void setCode( String code ) {
            this.code = code;
        }

        /**
         * Matching ignores case; an unknown or null code returns null, which toPixels treats as
         * pixels.
         */
        public static UOM getUOM( String code ) {
            for ( UOM uom : UOM.values() ) {
                if ( uom.getCode().equalsIgnoreCase( code ) ) {
                    return uom;
                }
            }
            return null;
        }
    }

    public UOM getUom() {
        return uom;
    }

    public void setUom( UOM uom ) {
        this.uom = uom;
    }

    /**
     * Determine different formats that a symbol ID could exist within the file
     * 
     * @param href - href of the image to be rendered
     * @return extracted ID
     */
    protected String getImageId( String href ) {
        // Takes the text after the last '=' and returns it only if it parses as a long; otherwise
        // the whole href is returned. "symbols?id=42" gives "42", "icons/a.png" gives
        // "icons/a.png", and a null or empty href gives null.
        if ( href != null && !href.isEmpty() ) {
            String[] hrefComponents = href.split( "=" );
            String id = hrefComponents[hrefComponents.length - 1].trim();
            try {
                // Parsed only to test the format; the trimmed text, not the parsed number, is
                // returned.
                Long.valueOf( id );
                return id;
            }
            catch ( Exception e ) {
                return href;
            }
        }
        return null;
    }

    /**
     * Convert to pixels if within metre unit of measurement
     * 
     * @param original - original value
     * @return original distance or approximate pixel distance if within metre.
     */
    protected Double toPixels( Double original, MapViewport viewport ) {
        if ( original == null ) {
            return null;
        }
        // Pixels and an unset unit pass straight through; FOOT has no branch and reaches the final
        // return unchanged.
        if ( uom == null || UOM.PIXEL.equals( uom ) ) {
            return original;
        }
        else if ( UOM.METRE.equals( uom ) ) {
            // Projects the viewport centre and a point shifted along x by the value, then takes
            // the pixel difference in x. If the centre maps to x = 400 and the shifted point to x
            // = 412, the result is 12.0.
            Point minPoint = GraphicsFactory.createPoint();
            Point maxPoint = GraphicsFactory.createPoint();
            viewport.toPixels( viewport.getCenter().x, viewport.getCenter().y, minPoint );
            viewport.toPixels( viewport.getCenter().x + original.doubleValue(), viewport.getCenter().y, maxPoint );
            Double inPixels = ( double )( maxPoint.getX() - minPoint.getX() );
            return inPixels;
        }
        return original;
    }

    /**
     * Handle the Stroke
     * 
     * @param stroke - The Stroke
     * @param style - The Style to apply
     * @param zoomLevel - The zoom level
     * @param feature - The GeoPackage feature
     * @throws MapBoxStyleException
     */
    protected void handleStroke( Stroke stroke, Style style, int zoomLevel, GeoPackageFeature feature,
            MapViewport viewport ) throws MapBoxStyleException {
        if ( stroke != null ) {
            if ( stroke.getParamaters() != null ) {
                Map<String, ParameterValue> params = stroke.getParamaters();
                // Each parameter is evaluated for the zoom level and feature and read back through
                // toString, so numeric parameters must render as text Double.valueOf accepts,
                // otherwise a NumberFormatException leaves the method.
                if ( params.containsKey( "stroke" ) ) {
                    style.setStrokeColor( params.get( "stroke" ).getValue( zoomLevel, feature ).toString() );
                }
                if ( params.containsKey( "stroke-width" ) ) {
                    // The width goes through toPixels, so a metre-based width changes with the
                    // viewport scale.
                    style.setStrokeWeight(
                            toPixels( Double.valueOf( params.get( "stroke-width" ).getValue( zoomLevel, feature )
                                    .toString() ), viewport )
                    );
                }
                // Runs even without a stroke-width parameter, so whatever weight the Style holds
                // is checked; a weight of 0, including a width that converts to 0 pixels, becomes
                // 1.
                if ( style.getStrokeWeight() == 0 ) {
                    style.setStrokeWeight( Double.valueOf( 1 ) );
                }
                if ( params.containsKey( "stroke-linecap" ) ) {
                    style.setStrokeCap( params.get( "stroke-linecap" ).getValue( zoomLevel, feature ).toString() );
                }
                if ( params.containsKey( "stroke-opacity" ) ) {
                    style.setStrokeOpacity( Double.valueOf( params.get( "stroke-opacity" )
                            .getValue( zoomLevel, feature ).toString() ) );
                }
                if ( params.containsKey( "stroke-dasharray" ) ) {
                    style.setDashPattern( params.get( "stroke-dasharray" ).getValue( zoomLevel, feature ).toString() );
                    // The pattern is stored from its text form and read back as a float array,
                    // then each entry is converted through toPixels in place. If any converted
                    // entry is zero or negative the whole pattern is cleared: [4, 2] at 3 pixels
                    // per metre becomes [12, 6], while [4, 0] is dropped.
                    if ( style.getDashPattern() != null ) {
                        boolean valid = true;
                        for ( int i = 0; i < style.getDashPattern().length; i++ ) {
                            float patternValue = style.getDashPattern()[i];
                            float converted =
                                    toPixels( Float.valueOf( patternValue ).doubleValue(), viewport ).floatValue();
                            if ( converted <= 0 ) {
                                valid = false;
                            }
                            style.getDashPattern()[i] = converted;
                        }
                        if ( !valid ) {
                            style.setDashPattern( ( float[] )null );
                        }
                    }
                }
                if ( params.containsKey( "stroke-dashoffset" ) ) {
                    // The converted offset is truncated to an int.
                    style.setLinePatternOffset(
                            toPixels( Double.valueOf( params.get( "stroke-dashoffset" )
                                    .getValue( zoomLevel, feature ).toString() ), viewport ).intValue()
                    );
                }
                if ( params.containsKey( "stroke-linejoin" ) ) {
                    style.setStrokeJoin( params.get( "stroke-linejoin" ).getValue( zoomLevel, feature ).toString() );
                }
            }
            if ( stroke.getGraphicStroke() != null ) {
                GraphicStroke graphicStroke = stroke.getGraphicStroke();
                // The initial gap writes the same line-pattern offset as stroke-dashoffset and,
                // running later, overrides it.
                if ( graphicStroke.getIntialGap() != null ) {
                    style.setLinePatternOffset(
                            toPixels( Double.valueOf( graphicStroke.getIntialGap().getValue( zoomLevel, feature )
                                    .toString() ), viewport ).intValue()
                    );
                }
                if ( graphicStroke.getGap() != null ) {
                    // Spacing is stored as the string form of the converted Double, for example
                    // "8.0".
                    style.setMarkerSpacing(
                            toPixels( Double.valueOf( graphicStroke.getGap().getValue( zoomLevel, feature )
                                    .toString() ), viewport ).toString()
                    );
                }
                if ( graphicStroke.getGraphic() != null ) {
                    Graphic graphic = graphicStroke.getGraphic();
                    if ( graphic.getGraphics() != null && !graphic.getGraphics().isEmpty() ) {
                        // Only the first graphic the collection's iterator yields is used.
                        SLDGraphic sldGraphic = graphic.getGraphics().iterator().next();
                        GeoPackage gpkg = feature.getGeoPackage();
                        if ( sldGraphic instanceof ExternalGraphic ) {
                            ExternalGraphic externalGraphic = ( ExternalGraphic )sldGraphic;
                            if ( externalGraphic.getOnlineResource() != null ) {
                                String href = externalGraphic.getOnlineResource().getHref();
                                String id = getImageId( href );
                                // A numeric id becomes a pattern reference id. Otherwise the text
                                // is tried as a URL, and if that fails it is treated as a symbol
                                // name looked up in the GeoPackage; without a GeoPackage nothing
                                // is set.
                                if ( id != null ) {
                                    try {
                                        style.setLinePatternRefId( Long.valueOf( id ) );
                                    }
                                    catch ( Exception e ) {
                                        try {
                                            // Constructed only to test whether the text is a
                                            // well-formed URL.
                                            new URL( id );
                                            style.setLinePattern( new Image( new ExternalUrl( id ) ) );
                                        }
                                        catch ( Exception e1 ) {
                                            if ( gpkg != null ) {
                                                // try-with-resources closes the database once the
                                                // table check and URI construction finish.
                                                try ( SQLiteDatabase db = GeoPackageManager.getInstance()
                                                                .getSQLiteDatabase( gpkg.getGeoPackageFile() ) ) {
                                                    // When gpkgext_symbol_content exists, the image
                                                    // comes from a join of symbols, symbol images and
                                                    // content matched on gs.symbol; otherwise the single
                                                    // gpkgext_symbols table is queried on symbol_id.
                                                    if ( GeoPackageManager.hasTable( db,
                                                            "gpkgext_symbol_content" ) ) {
                                                        style.setLinePattern( new Image( new ExternalUrl( GeoPackageImageRetriever
                                                                .constructURI( gpkg,
                                                                        "gpkgext_symbols gs left join gpkgext_symbol_images gsi on gs.id = gsi.symbol_id left join gpkgext_symbol_content gsc on gsi.content_id = gsc.id",
                                                                        "gs.symbol", "gsc.format", "gsc.content", id ) ) ) );
                                                    }
                                                    else {
                                                        style.setLinePattern( new Image( new ExternalUrl( GeoPackageImageRetriever
                                                                .constructURI( gpkg, "gpkgext_symbols", "symbol_id", "content_type",
                                                                        "symbol", id ) ) ) );
                                                    }
                                                }
                                                catch ( SQLException e2 ) {
                                                    // A database error falls back to the single-table
                                                    // query used when the content table is absent.
                                                    style.setLinePattern( new Image( new ExternalUrl( GeoPackageImageRetriever
                                                            .constructURI( gpkg, "gpkgext_symbols", "symbol_id",
                                                                    "content_type", "symbol", id ) ) ) );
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
        }
    }

    /**
     * vendor options
     */
    private Map<String, String> vendorOptions;

    /**
     * Returned as stored; the field stays null until set.
     */
    public Map<String, String> getVendorOptions() {
        return vendorOptions;
    }

    public void setVendorOptions( Map<String, String> vendorOptions ) {
        this.vendorOptions = vendorOptions;
    }
}
