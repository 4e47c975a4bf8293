package net.dorroria.map3d.ui.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.ui.Component;
import net.dorroria.map3d.ui.UIComponentFactory;
import net.dorroria.map3d.ui.UIManager;

/**
 * Implementation of UIManager that uses libGDX's scene2d as the implementation
 */
public class LibGdxUIManager extends UIManager {

    /** Components that come in between render cycles that need to be pushed to the actual scene2d stage */
    private List<Component> newComponents = new LinkedList<Component>();

    /** Stage on which we actually place actors */
    private Stage stage = new Stage(new ScreenViewport());

    /** DrawState without drawables, drawn by the renderer before the stage */
    private DrawState drawState;

    /********************************************************
     *  constructors
     ********************************************************/

    /**
     * Create the UI manager interface using libGDX's scene2d
     */
    public LibGdxUIManager() {
        // The stage is put first so UI actors see input before any processor that was already
        // installed, which is kept.
        InputProcessor processor = Gdx.input.getInputProcessor();
        if(processor == null){
            Gdx.input.setInputProcessor(stage);
        } else if(processor instanceof InputMultiplexer){
            ((InputMultiplexer)processor).addProcessor(0, stage);
        } else {
            Gdx.input.setInputProcessor(new InputMultiplexer(stage, processor));
        }
        RenderState renderState = new RenderState();
        // There are no drawables. This draw only applies the default render state before the stage
        // is drawn.
        drawState = new DrawState(renderState, (Drawable[])null);
    }

    /********************************************************
     *  overridden methods
     ********************************************************/

    @Override
    protected UIComponentFactory createComponentFactory() {
        return new LibGdxComponentFactory();
    }

    @Override
    public void _refreshViewport() {
        // Passing true centers the camera, so stage coordinates start at the bottom-left of the
        // screen.
        stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
    }

    @Override
    protected void componentAdded(Component component) {
        // Buffer new components until they can be added to the stage during the _render method
        newComponents.add(component);
    }

    @Override
    protected void componentRemoved(Component component) {
        // The actor is null until the component has been validated, so it can only be in the
        // pending list.
        Actor actor = ((LibGdxComponent) component).getActor();
        if(actor != null) {
            stage.getActors().removeValue(actor, false);
        } else {
            // Simplest approach: Just forget about it from the newComponents listing
            newComponents.remove(component);
        }
    }

    @Override
    protected void _render(Renderer renderer, SceneState sceneState) {
        // Pending components are moved onto the stage here. Each must be validated by now so that
        // it has a non-null actor.
        if(!newComponents.isEmpty()) {
            for(Component component : newComponents) {
                stage.addActor(((LibGdxComponent) component).getActor());
            }
            newComponents.clear();
        }
        // The scene is drawn before the stage so the UI overlays it.
        renderer.draw(drawState, sceneState);
        // Reset the active texture unit before drawing the stage
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        // act runs before draw so actor actions and state are updated for this frame.
        stage.act();
        stage.draw();
    }

}
