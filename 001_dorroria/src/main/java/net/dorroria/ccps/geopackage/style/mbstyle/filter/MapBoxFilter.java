/*
 * Marker type that places filters among expressions, adding no members.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.filter;

import net.dorroria.ccps.geopackage.style.mbstyle.expression.MapBoxExpression;

public interface MapBoxFilter extends MapBoxExpression {

}
