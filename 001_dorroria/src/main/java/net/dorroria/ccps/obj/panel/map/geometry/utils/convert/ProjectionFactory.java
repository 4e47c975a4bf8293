/*
 * Static access point for building a Projection from CRS specifications. createProjection
 * delegates to the subclass instance stored in IMPL and returns null while IMPL is unset.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public abstract class ProjectionFactory {

    public static ProjectionFactory IMPL = null;

    public static Projection createProjection(CRSSpecifications value) {
        return IMPL ==null ? null : IMPL._createProjection(value);
    }
    
    protected abstract Projection _createProjection(CRSSpecifications value);

}
