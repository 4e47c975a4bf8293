/*
 * Converts one point between SRSs in up to three steps: deproject from the source CRS to geodetic
 * coordinates, shift between datums, then project into the target CRS. A null CRS on either side
 * means that side is already geodetic, so its step is skipped. ProjectionManager builds and caches
 * one instance per SRS pair; the inherited Transformation base drives the point-level apply. A
 * target CRS code of 42001 picks a UTM or UPS zone for each point separately. GeoException from
 * any step surfaces as UnsupportedOperationException.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.DatumShift;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.MolodenskyShift;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UPS;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.transform.Transformation;

/**
 * Geometry operation that changes the SRS of a geometry features.
 */
public class ReprojectOperation extends Transformation {

    /**
     * One Molodensky shift instance is shared by every operation.
     */
    private static final DatumShift datumShiftAlgorithm = new MolodenskyShift();

    private final CRS sourceCRS;
    private final CRS targetCRS;
    private final Datum sourceDatum;
    private final Datum targetDatum;

    public ReprojectOperation(CRS sourceCRS, CRS targetCRS, Datum sourceDatum, Datum targetDatum) {
        this.sourceCRS = sourceCRS;
        this.targetCRS = targetCRS;
        this.sourceDatum = sourceDatum;
        this.targetDatum = targetDatum;
    }

    @Override
    protected Point apply(Point point) throws UnsupportedOperationException {
        Point geo = point;

        try {

            if (sourceCRS != null) {
                // Requires sourceDatum to be non-null whenever sourceCRS is, since
                // getGeodeticPoint reads its code.
                geo = getGeodeticPoint(point, sourceCRS, sourceDatum);
            }

            // The datum shift runs only when both datums are known and differ by equals.
            if (sourceDatum != null && targetDatum != null && !sourceDatum.equals(targetDatum)) {
                // Shift from source to target datum
                geo = datumShiftAlgorithm.transform(sourceDatum, targetDatum, geo);
            }

            if (targetCRS == null) {
                return geo;
            } else {

                if (targetCRS.getCode() == 42001) { // 42001 is the automatic UTM / UPS code
                    String srs;
                    // Latitudes above 84 or below -80 go to UPS; exactly 84 or -80 stays in UTM.
                    // ProjectionManager.getCRS must know the returned code, or the projection step
                    // fails.
                    if (geo.getY() > 84 || geo.getY() < -80) {
                        // point is in a polar region
                        srs = UPS.getSRSForPoint(geo);
                    } else {
                        srs = UTM.getSRSForPoint(geo);
                    }

                    Point p = getProjectedPoint(geo, ProjectionManager.getCRS(srs));
                    return p;

                } else {
                    // Standard conversion from Datum to CRS requested
                    return getProjectedPoint(geo, targetCRS);
                }

            }

        } catch (GeoException e) {
            // Wrapping keeps the unchecked exception contract of apply while preserving the
            // GeoException as cause.
            throw new UnsupportedOperationException(e);
        }

    }

    private net.dorroria.ccps.obj.panel.map.geometry.Point getProjectedPoint(net.dorroria.ccps.obj.panel.map.geometry.Point geodetic, CRS crs) throws GeoException {

        net.dorroria.ccps.obj.panel.map.geometry.Point projected = crs.getProjection().project(crs, geodetic);
        // The projected point is tagged with the CRS that was actually used, which for the 42001
        // case is the chosen zone.
        projected.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf("EPSG:" + crs.getCode()));
        return projected;
    }

    private net.dorroria.ccps.obj.panel.map.geometry.Point getGeodeticPoint(net.dorroria.ccps.obj.panel.map.geometry.Point projected,
            CRS crs, Datum datum) throws GeoException {
        net.dorroria.ccps.obj.panel.map.geometry.Point geodetic = crs.getProjection().deproject(crs, projected);
        // Tags the geodetic point with the datum's EPSG code, since deproject leaves the SRS
        // unset.
        geodetic.setSrs(net.dorroria.ccps.obj.panel.map.geometry.SRS.valueOf("EPSG:" + datum.getCode()));
        return geodetic;
    }
}
