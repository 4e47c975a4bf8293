/*
 * Callback that MeshDrawable.draw invokes just before each mesh render call.
 */
package net.dorroria.map3d.renderer.drawables;

public interface OnBeforeDrawListener {
    public void beforeDraw();
}
