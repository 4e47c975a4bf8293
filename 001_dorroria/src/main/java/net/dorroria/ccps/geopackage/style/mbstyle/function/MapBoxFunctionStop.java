package net.dorroria.ccps.geopackage.style.mbstyle.function;

/**
 * An interface use for classification of a Stop type in Function objects in the MapBox Style specification
 */
public interface MapBoxFunctionStop {
}
