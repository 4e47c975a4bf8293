package net.dorroria.ccps.obj.panel.map.geodesy;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Datum (or reference) transformations establish correspondence between coordinates referenced 
 * to alternate datums as Datum shifts (and inversions). A DatumShift performs coordinate 
 * transformations between two Datum instances.
 */
public interface DatumShift {

    /**
     * Perform coordinate transformation
     * 
     * @param srcDatum source datum
     * @param dstDatum destination datum
     * @param src source geographic coordinates: lon, lat
     * @return transformed geographic coordinates: lon, lat
     */
    public Point transform(Datum srcDatum, Datum dstDatum, Point src);
}
