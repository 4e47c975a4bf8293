package net.dorroria.map3d.terrain;

import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.matrices.Matrix4d;

/**
 * MeshCollector receives the meshes that make up the terrain, along with
 * their transform and their own and parent mesh ids.
 */
public interface MeshCollector
{
    /**
     * IndexedMeshCollector treats a null transform as identity and a null parentMeshId as a root.
     */
    void offerMesh(Mesh mesh, Matrix4d transform, String meshId, String parentMeshId);
}
