/*
 * Makes the projection factory build a JavaGuiProjection from each CRSSpecifications it receives.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public class JavaGuiProjectionFactory extends ProjectionFactory {

    @Override
    protected Projection _createProjection(final CRSSpecifications value) {
        return new JavaGuiProjection(value);
    }

}
