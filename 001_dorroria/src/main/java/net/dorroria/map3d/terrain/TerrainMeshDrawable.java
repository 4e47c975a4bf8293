/*
 * Wraps a mesh as a drawable and adds two values that callers manage: a transform that stays null
 * until set, and a hasBeenOffered flag that starts false and changes only through its setter.
 */
package net.dorroria.map3d.terrain;

import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;

public class TerrainMeshDrawable extends MeshDrawable
{    
    private Matrix4d transform;
    private boolean hasBeenOffered = false;
    
    public TerrainMeshDrawable(Mesh mesh)
    {
        super(mesh);
    }
    
    /**
     * Exposes the inherited mesh field.
     */
    public Mesh getMesh()
    {
        return mesh;
    }
    
    public Matrix4d getTransform()
    {
        return transform;
    }
    
    public void setTransform(Matrix4d transform)
    {
        this.transform = transform;
    }
    
    public boolean hasBeenOffered()
    {
        return hasBeenOffered;
    }
    
    public void setHasBeenOffered(boolean hasBeenOffered)
    {
        this.hasBeenOffered = hasBeenOffered;
    }
}
