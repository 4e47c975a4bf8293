/*
 * Fixed set of projection parameter keys, each carrying the name it has in WKT text; projections
 * such as Mercator pass these constants to a CRS to read parameter values.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

public enum CommonParameters implements ProjectionParameter {

    CENTRAL_MERIDIAN("central_meridian"),
    LATITUDE_OF_ORIGIN("latitude_of_origin"),
    ORIGIN_FALSE_EASTING("false_easting"),
    ORIGIN_FALSE_NORTHING("false_northing"),
    STANDARD_PARALLEL_1("standard_parallel_1"),
    STANDARD_PARALLEL_2("standard_parallel_2"),
    SCALE_FACTOR_AT_ORIGIN("scale_factor");

    private String wktName;

    CommonParameters(String name) {
        this.wktName = name;
    }

    @Override
    public String getWktName() {
        return wktName;
    }
}
