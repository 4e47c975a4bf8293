package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.io.Serializable;

/**
 * Represents some projection parameter (e.g. Central meridian) used in a
 * projection and deprojection operation.
 */
public interface ProjectionParameter extends Serializable {

    public String getWktName();
}
