package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Defines a mechanism for converting Point based reference systems into text
 * values that have specific meaning within the field of geography.
 */

public interface Coordinate extends Serializable, Cloneable {

    /**
     * Both implementations read lon from src x and lat from src y, and ignore latlon.
     */
    public void setPoint(Point src, Point latlon);

    public Point getPoint();

    /**
     * Implementations return the coordinate itself when no separate bias has been set.
     */
    public Coordinate getBias();

    public void setBias(Coordinate coord);

    public void setPrecision(int decimalPlaces);

    /**
     * Both implementations build "EPSG:" plus the datum's code.
     */
    public String getAutoSRS();

    public Object clone();

    /**
     * Returns the string representation of the coordinate value.
     */
    @Override
    public String toString();

    /**
     * Returns an HTML representation of the coordinate value, in the form: <br> 
     *   "5.4&deg;&nbsp;N&nbsp;32.3&deg;&nbsp;W".
     * 
     * @return HTML
     */
    public String toHtml();
}
