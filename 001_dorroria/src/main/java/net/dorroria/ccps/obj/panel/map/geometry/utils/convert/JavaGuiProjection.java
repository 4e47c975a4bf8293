/*
 * Implements Projection on top of GeoTools: the constructor parses a CRS from the WKT of a
 * CRSSpecifications, and transform reprojects a flat coordinate array in place into another
 * JavaGuiProjection's CRS. Callers supply and receive horizontal-first (x, y) pairs. Around the
 * GeoTools transform each pair is swapped whenever a CRS lists a vertical axis first, so GeoTools
 * sees that CRS's own axis order. Axis orientation comes from static direction sets filled once in
 * the static block, with a name-based fallback. CRSs with fewer than two dimensions, or whose
 * first two axes are not one horizontal and one vertical, are rejected.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import java.util.HashSet;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CoordinateSystemAxis;
import org.opengis.referencing.operation.MathTransform;

public class JavaGuiProjection implements Projection {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Stays null if the WKT could not be parsed in the constructor.
     */
    private CoordinateReferenceSystem crs;

    /**
     * Orientation codes returned by getGrossAxisOrientation; HORIZONTAL and VERTICAL also form the
     * arrays built by getOrdinateOrder, and UNKORIENTATION leads getOrdinateOrder to reject the
     * CRS.
     */
    private static final int VERTICAL = 1;

    private static final int HORIZONTAL = 0;

    private static final int UNKORIENTATION = -1;

    /**
     * Direction lookup sets, assigned only by the static block below; getGrossAxisOrientation
     * reads the vertical and horizontal sets.
     */
    private static HashSet<AxisDirection> VERTICALNAMES = null;

    private static HashSet<AxisDirection> HORIZONTALNAMES = null;

    private static HashSet<AxisDirection> NEGATIVENAMES = null;

    private static HashSet<AxisDirection> POSITIVENAMES = null;

    static {
        // North- and south-type directions (diagonals such as NORTH_EAST included), up/down,
        // column and geocentric Y count as vertical. East- and west-type, left/right, row and
        // geocentric X count as horizontal. A direction in neither set falls to the name checks in
        // getGrossAxisOrientation.
        VERTICALNAMES = new HashSet<AxisDirection>();
        HORIZONTALNAMES = new HashSet<AxisDirection>();
        POSITIVENAMES = new HashSet<AxisDirection>();
        NEGATIVENAMES = new HashSet<AxisDirection>();
        VERTICALNAMES.add(AxisDirection.DISPLAY_DOWN);
        VERTICALNAMES.add(AxisDirection.DISPLAY_UP);
        VERTICALNAMES.add(AxisDirection.DOWN);
        VERTICALNAMES.add(AxisDirection.UP);
        VERTICALNAMES.add(AxisDirection.GEOCENTRIC_Y);
        VERTICALNAMES.add(AxisDirection.NORTH);
        VERTICALNAMES.add(AxisDirection.SOUTH);
        VERTICALNAMES.add(AxisDirection.COLUMN_NEGATIVE);
        VERTICALNAMES.add(AxisDirection.COLUMN_POSITIVE);
        VERTICALNAMES.add(AxisDirection.NORTH_EAST);
        VERTICALNAMES.add(AxisDirection.NORTH_NORTH_EAST);
        VERTICALNAMES.add(AxisDirection.NORTH_NORTH_WEST);
        VERTICALNAMES.add(AxisDirection.NORTH_WEST);
        VERTICALNAMES.add(AxisDirection.SOUTH_EAST);
        VERTICALNAMES.add(AxisDirection.SOUTH_SOUTH_EAST);
        VERTICALNAMES.add(AxisDirection.SOUTH_SOUTH_WEST);
        VERTICALNAMES.add(AxisDirection.SOUTH_WEST);
        HORIZONTALNAMES.add(AxisDirection.DISPLAY_RIGHT);
        HORIZONTALNAMES.add(AxisDirection.DISPLAY_LEFT);
        HORIZONTALNAMES.add(AxisDirection.EAST);
        HORIZONTALNAMES.add(AxisDirection.EAST_NORTH_EAST);
        HORIZONTALNAMES.add(AxisDirection.EAST_SOUTH_EAST);
        HORIZONTALNAMES.add(AxisDirection.WEST);
        HORIZONTALNAMES.add(AxisDirection.WEST_NORTH_WEST);
        HORIZONTALNAMES.add(AxisDirection.WEST_SOUTH_WEST);
        HORIZONTALNAMES.add(AxisDirection.GEOCENTRIC_X);
        HORIZONTALNAMES.add(AxisDirection.ROW_NEGATIVE);
        HORIZONTALNAMES.add(AxisDirection.ROW_POSITIVE);
        // The sign sets put south-, west-, down- and left-pointing and negative row/column
        // directions on the negative side. North-, east-, up- and right-pointing, positive
        // row/column and geocentric X/Y directions go on the positive side. SOUTH_EAST counts as
        // negative and NORTH_WEST as positive.
        NEGATIVENAMES.add(AxisDirection.ROW_NEGATIVE);
        NEGATIVENAMES.add(AxisDirection.COLUMN_NEGATIVE);
        NEGATIVENAMES.add(AxisDirection.DISPLAY_LEFT);
        NEGATIVENAMES.add(AxisDirection.DISPLAY_DOWN);

        NEGATIVENAMES.add(AxisDirection.WEST_SOUTH_WEST);
        NEGATIVENAMES.add(AxisDirection.WEST);
        NEGATIVENAMES.add(AxisDirection.WEST_NORTH_WEST);
        NEGATIVENAMES.add(AxisDirection.SOUTH_WEST);
        NEGATIVENAMES.add(AxisDirection.SOUTH_SOUTH_WEST);
        NEGATIVENAMES.add(AxisDirection.SOUTH_EAST);
        NEGATIVENAMES.add(AxisDirection.SOUTH_SOUTH_EAST);
        NEGATIVENAMES.add(AxisDirection.SOUTH);
        NEGATIVENAMES.add(AxisDirection.DOWN);
        POSITIVENAMES.add(AxisDirection.COLUMN_POSITIVE);
        POSITIVENAMES.add(AxisDirection.DISPLAY_RIGHT);
        POSITIVENAMES.add(AxisDirection.DISPLAY_UP);
        POSITIVENAMES.add(AxisDirection.EAST);
        POSITIVENAMES.add(AxisDirection.EAST_NORTH_EAST);
        POSITIVENAMES.add(AxisDirection.EAST_SOUTH_EAST);
        POSITIVENAMES.add(AxisDirection.GEOCENTRIC_Y);
        POSITIVENAMES.add(AxisDirection.GEOCENTRIC_X);
        POSITIVENAMES.add(AxisDirection.NORTH_EAST);
        POSITIVENAMES.add(AxisDirection.NORTH);
        POSITIVENAMES.add(AxisDirection.NORTH_NORTH_EAST);
        POSITIVENAMES.add(AxisDirection.NORTH_NORTH_WEST);
        POSITIVENAMES.add(AxisDirection.NORTH_WEST);
        POSITIVENAMES.add(AxisDirection.ROW_POSITIVE);
        POSITIVENAMES.add(AxisDirection.UP);
    }

    /**
     * A WKT that fails to parse is only logged: crs stays null and no exception reaches the
     * caller. The PROJ.4 string is not read.
     */
    public JavaGuiProjection(final CRSSpecifications value) {
        try {
            crs = CRS.parseWKT(value.getWKT());
        } catch (Exception e) {
            LOG.error(JavaGuiProjection.class, e.getMessage());
        }
    }

    /**
     * gets the CoordinateReferenceSystem used by this JavaGuiProjection
     */
    public CoordinateReferenceSystem getCRS() {
        return crs;
    }

    /**
     * Transforms the x and y of the passed in coordinates to those of targetPjs CRS
     *
     * @throws ProjectionException
     */
    @Override
    public void transform(final Projection target, final int dimension, final double[] coordinates) throws ProjectionException {
        try {
            // The target must be a JavaGuiProjection; a failed cast, like every other failure in
            // this block, is rethrown as ProjectionException.
            final CoordinateReferenceSystem targetCRS = ((JavaGuiProjection) target).getCRS();
            // dimension is the stride of the flat array; e.g. Converter's {x, y, 0} with stride 3
            // is one point.
            final int numPoints = coordinates.length / dimension;
            final MathTransform mathTransform = CRS.findMathTransform(crs, targetCRS, true);

            // Swaps into the source CRS's own axis order before transforming. Skipping this swap
            // or the one after would leave the two ordinates reversed for a CRS that lists a
            // vertical axis first.
            fixOrdinateOrder(coordinates, dimension, crs);

            mathTransform.transform(coordinates, 0, coordinates, 0, numPoints);

            // Swaps back to horizontal-first using the target CRS's order, which can differ from
            // the source's.
            fixOrdinateOrder(coordinates, dimension, targetCRS);
        } catch (Exception e) {
            throw new ProjectionException(e.getMessage(), e);
        }
    }

    /**
     * Fix the ordinate order in the supplied coordinates array. This method reorders the ordinates in the coordinates array so that order imposed by the
     * first axis of the supplied CoordinateReferenceSystem is HORIZONTAL and the order of the second axis is VERTICAL.
     *
     * @param coordinates coordinates array to be modified in place
     *
     * @throws net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionException
     *
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    private void fixOrdinateOrder(final double[] coordinates, final int dimension,
            final CoordinateReferenceSystem crs) throws ProjectionException {
        // The swap is its own inverse, so the same call serves before and after the transform.
        // Each point's first two ordinates trade places, stepping by dimension; e.g. stride 3
        // turns {40, -75, 0} into {-75, 40, 0}. i + 1 stays inside the array only when the stride
        // is at least 2 and the length is a multiple of it.
        final int[] xyOrder = getOrdinateOrder(crs);
        if (xyOrder[0] == VERTICAL) {
            // change from (y,x,*) to (x,y,*)
            for (int i = 0; i < coordinates.length; i += dimension) {
                final double temp = coordinates[i];
                coordinates[i] = coordinates[i + 1];
                coordinates[i + 1] = temp;
            }
        }
    }

    /**
     * Get the ordinate order for the supplied CoordinateReferenceSystem. This method returns an array for which the zeroth element identifies the axis
     * ordinate that is to be aligned with HORIZONTAL and the first element identifies the axis ordinate that is to be aligned with VERTICAL.
     *
     * @throws ProjectionException
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    private static int[] getOrdinateOrder(final CoordinateReferenceSystem crs) throws ProjectionException {
        // This is the CRS's own axis count, distinct from the array stride passed to transform.
        final int dimension = crs.getCoordinateSystem().getDimension();
        if (dimension < 2) {
            final String message = "CRS " + crs + " has " +
                    dimension +
                    " dimension. Only CRSs that have at least 2 dimensions are supported.";
            throw new ProjectionException(message);
        }
        final AxisDirection axisDirection0 = crs.getCoordinateSystem().getAxis(0).getDirection();

        final AxisDirection axisDirection1 = crs.getCoordinateSystem().getAxis(1).getDirection();

        // Example: axes NORTH then EAST give VERTICAL then HORIZONTAL, so the second branch
        // returns {VERTICAL, HORIZONTAL} and each pair gets swapped; EAST then NORTH needs no
        // swap. Two axes with the same orientation, or any unknown one, reach the exception below.
        if (getGrossAxisOrientation(crs.getCoordinateSystem().getAxis(0)) == HORIZONTAL &&
                getGrossAxisOrientation(crs.getCoordinateSystem().getAxis(1)) == VERTICAL) {
            // already in (x,y,*) order
            return new int[]{HORIZONTAL, VERTICAL};
        } else if (getGrossAxisOrientation(crs.getCoordinateSystem().getAxis(0)) == VERTICAL &&
                getGrossAxisOrientation(crs.getCoordinateSystem().getAxis(1)) == HORIZONTAL) {

            // change from (y,x,*) to (x,y,*)
            return new int[]{VERTICAL, HORIZONTAL};
        } else {
            final String message = "Axis directions of " + axisDirection0 +
                    " and " + axisDirection1 + " are not supported.";
            throw new ProjectionException(message);
        }

    }

    /**
     * Returns HORIZONTAL, VERTICAL, or UNKORIENTATION depending on what orientation this ordinate is most likely oriented in on a GUI-based map.
     */
    private static int getGrossAxisOrientation(final CoordinateSystemAxis axis) {
        // Set lookups come first. A direction in neither set is compared by name() against fixed
        // strings: the "along 180 deg", "along 135 deg East" and "along 0 deg" names count as
        // vertical, and the "along 90 deg East" and "along 45 deg East" names as horizontal.
        final AxisDirection direction = axis.getDirection();
        if (VERTICALNAMES.contains(direction)) {
            return VERTICAL;
        } else if (HORIZONTALNAMES.contains(direction)) {
            return HORIZONTAL;
        } else if ("South along 180 deg".equals(direction.name()) ||
                "South along 135 deg East".equals(direction.name()) ||
                "North along 180 deg".equals(direction.name()) ||
                "North along 135 deg East".equals(direction.name()) || "South along 0 deg".equals(direction.name()) || "North along 0 deg".equals(direction.name())) {
            return VERTICAL;
        } else if ("South along 90 deg East".equals(direction.name()) ||
                "South along 45 deg East".equals(direction.name()) ||
                "North along 90 deg East".equals(direction.name()) || "North along 45 deg East".equals(direction.name())) {
            return HORIZONTAL;
        } else {
            // Any other direction is reported as unknown, which makes getOrdinateOrder throw.
            return UNKORIENTATION;
        }
    }

}
