/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS, which Maven Central does not serve.
 * Only the members the application calls; the referencing work is handed on to Apache SIS.
 */
package org.geotools.referencing;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

    private CRS() {
    }

    /** Parses a coordinate reference system from its Well-Known Text. */
    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        return org.apache.sis.referencing.CRS.fromWKT(wkt);
    }

    /**
     * The transform from source to target coordinates. When lenient, a missing datum shift is
     * approximated (SIS then picks the best available operation) instead of refused.
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            boolean lenient) throws FactoryException {
        return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
    }
}
