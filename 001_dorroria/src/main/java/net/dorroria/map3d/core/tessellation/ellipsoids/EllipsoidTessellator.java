package net.dorroria.map3d.core.tessellation.ellipsoids;

import com.badlogic.gdx.graphics.VertexAttribute;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;

/**
 * Create {@link TessellatedMesh TessellatedMesh} representations
 * of {@link Ellipsoid Ellipsoids}.
 */
public interface EllipsoidTessellator {
    /**
     * Compute a tessellated representation of an
     * {@link Ellipsoid Ellipsoid}.
     * 
     * @param ellipsoid The {@link Ellipsoid Ellipsoid}.
     * @param vertexAttributes the vertex attributes to include in the
     *          tessellated mesh.
     * 
     * @return The tessellated {@link TessellatedMesh TessellatedMesh}.
     */
    TessellatedMesh compute(Ellipsoid ellipsoid, VertexAttribute... vertexAttributes);
}
