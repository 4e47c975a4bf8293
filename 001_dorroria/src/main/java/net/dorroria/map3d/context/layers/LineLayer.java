/*
 * Draws a set of lines, keyed by id in insertion order, with one shared line render state. Each
 * frame prepareScene gathers every line's drawable into the single DrawState and, during picking,
 * registers each line with the pick manager. render then draws only if at least one line was
 * present.
 */
package net.dorroria.map3d.context.layers;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.Line;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickRenderer;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;

public class LineLayer extends Layer implements PickRenderer {
    private DrawState drawState;
    private RenderState lineRenderState;
    private List<Drawable> lineDrawables;
    private MeshDrawable[] drawables;
    private Sphere boundingSphere;
    private boolean shouldDraw = false;
    private Map<Integer, Line> lines = new LinkedHashMap<>();

    /**
     * Depth testing and depth writes are on, and polygon offset uses the line width as its units.
     * The bounding sphere is centred on the origin with the globe's maximum radius, so it spans
     * the whole globe.
     */
    public LineLayer(float lineWidth) {
        lineRenderState = new RenderState();
        lineRenderState.setLineWidth(lineWidth);
        lineRenderState.setDepthMask(true);
        lineRenderState.getDepthTest().setEnabled(true);
        lineRenderState.getPolygonOffset().setEnabled(true);
        lineRenderState.getPolygonOffset().setFactor(1.0f);
        lineRenderState.getPolygonOffset().setUnits(lineWidth);
        drawState = new DrawState(lineRenderState, (MeshDrawable[]) null);
        lineDrawables = new LinkedList<>();
        boundingSphere = new Sphere(new Vector3d(), Context.getInstance().getGlobe().getMaxRadius());
    }

    @Override
    public void dispose() {
        if (drawables != null) {
            for (MeshDrawable d : drawables) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }

    @Override
    public BoundingVolume getBoundingVolume() {
        return boundingSphere;
    }

    private boolean prepareDrawable() {
        // An empty map returns false, so render draws nothing that frame.
        if (lines.isEmpty()) {
            return false;
        }
        if (drawables == null || drawables.length != lines.size()) {
            drawables = new MeshDrawable[lines.size()];
        }
        // The drawable list is rebuilt on every call, in the map's insertion order.
        lineDrawables.clear();
        for (int key : lines.keySet()) {
            Line line = lines.get(key);
            lineDrawables.add(line.getDrawable());
            if (Context.getInstance().getSceneController().getSceneState().isPicking()) {
                FeaturePickManager.getInstance().addEntity(line);
            }
        }
        drawState.setDrawables(lineDrawables);
        return true;
    }

    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        shouldDraw = prepareDrawable();
        return null;
    }

    @Override
    public void reinitialize() {

    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        if (shouldDraw) {
            renderer.draw(drawState, sceneState);
        }
    }

    /**
     * Only empties the map; the lines are not disposed here, unlike in removeLine.
     */
    public void removeLines() {
        lines.clear();
    }

    public void removeLine(int id) {
        // An id that is not in the map makes get return null, so the dispose call throws
        // NullPointerException.
        lines.get(id).dispose();
        lines.remove(id);
    }

    public void addLine(Line line) {
        // A line with an existing id replaces the earlier one. The new line keeps the old entry's
        // place in insertion order, and the replaced line is not disposed.
        lines.put(line.getId(), line);
    }

    public Map<Integer, Line> getLines() {
        // Returns the live map, so changes made through it are seen by the layer.
        return lines;
    }

    public Line getLineById(int id) {
        return lines.get(id);
    }
}
