/*
 * Carries what a layer reports from prepareScene: a list of bounding spheres, which is null until
 * set, and a flag asking for a frustum update, which is false by default.
 */
package net.dorroria.map3d.context.layers;

import java.util.List;

import net.dorroria.map3d.core.geometry.Sphere;

public class SceneAttributes {
    private List<Sphere> boundingSpheres;
    private boolean forceFrustumUpdate = false;

    public List<Sphere> getBoundingSpheres() {
        return boundingSpheres;
    }

    public void setBoundingSpheres(List<Sphere> boundingSpheres) {
        this.boundingSpheres = boundingSpheres;
    }

    public boolean isForceFrustumUpdate() {
        return forceFrustumUpdate;
    }

    public void setForceFrustumUpdate(boolean forceFrustumUpdate) {
        this.forceFrustumUpdate = forceFrustumUpdate;
    }
}
