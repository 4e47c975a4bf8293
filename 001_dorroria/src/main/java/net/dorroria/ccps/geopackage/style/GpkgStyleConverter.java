/*
 * Translates between stored style text and Style objects by picking a converter from the encoding
 * name, matched without regard to case: SVG, JSON or OGC_SE_1_1_0_Lite. The two methods mirror
 * each other, so a style read with one encoding can be written back with the same one. Parsing SE
 * text also needs the geometry type and the GeoPackage, while writing SE needs only the geometry
 * type.
 */
package net.dorroria.ccps.geopackage.style;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.SpatialiteGeometryParser;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.JSONStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SVGStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class GpkgStyleConverter {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * A null or unknown encoding fails every equalsIgnoreCase test and reaches the error branch,
     * so callers must handle a null result.
     */
    public static Style createStyleFromText(String styleText, String styleEncoding, SpatialiteGeometryParser.GeometryType geometryType, GeoPackage gpkg) {
        if ("SVG".equalsIgnoreCase(styleEncoding)) {
            return SVGStyleConverter.convert(styleText);
        } else if ("JSON".equalsIgnoreCase(styleEncoding)){
            return JSONStyleConverter.convert(styleText);
        } else if ("OGC_SE_1_1_0_Lite".equalsIgnoreCase(styleEncoding)) {
            return SEStyleConverter.convert(styleText, geometryType, gpkg);
        } else {
            LOG.error(GeoPackageStyleDao.class, "Unsupported style encoding: " + styleEncoding);
            return null;
        }
    }

    public static String createTextFromStyle(Style style, String styleEncoding, SpatialiteGeometryParser.GeometryType geometryType) {
        if ("SVG".equalsIgnoreCase(styleEncoding)) {
            return SVGStyleConverter.convert(style);
        } else if ("JSON".equalsIgnoreCase(styleEncoding)) {
            return JSONStyleConverter.convert(style);
        } else if ("OGC_SE_1_1_0_Lite".equalsIgnoreCase(styleEncoding)) {
            return SEStyleConverter.convert(style, geometryType);
        } else {
            LOG.error(GeoPackageStyleDao.class, "Unsupported style encoding: " + styleEncoding);
            return null;
        }
    }
    
}
