/*
 * Common type for grid axes; its enum lists the accepted "type" strings.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

public interface GridAxis {
    enum Type {IndexAxis, RegularAxis, IrregularAxis}

}
