/*
 * Pairs a RenderState with the drawables to render under it, plus an optional separate first-pass
 * list; Renderer.draw receives it together with a SceneState.
 */
package net.dorroria.map3d.renderer;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;

public class DrawState {
    private RenderState renderState;
    private List<Drawable> firstPassDrawables;
    private List<Drawable> drawables;

    /**
     * The varargs are copied into a new LinkedList, so later changes to the array don't reach it;
     * a null array gives an empty list.
     */
    public DrawState(RenderState renderState, Drawable... drawables) {
        this.renderState = renderState;
        this.drawables = new LinkedList<>();
        if (drawables != null) {
            for (Drawable drawable : drawables) {
                this.drawables.add(drawable);
            }
        }
    }

    public RenderState getRenderState() {
        return renderState;
    }

    public void setFirstPassDrawables(List<Drawable> firstPassDrawables) {
        this.firstPassDrawables = firstPassDrawables;
    }

    /**
     * Null unless setFirstPassDrawables was called.
     */
    public List<Drawable> getFirstPassDrawables() {
        return firstPassDrawables;
    }

    public List<Drawable> getDrawables() {
        return drawables;
    }

    public void setDrawables(List<Drawable> drawables) {
        this.drawables = drawables;
    }


}
