/*
 * Projection that transforms point coordinates in place, from a source projection, starting at an
 * offset.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public interface Projection {

    public void transform(Projection srcProjection, int pointOffset, double[] srcPtsDstPts) throws Exception;
}
