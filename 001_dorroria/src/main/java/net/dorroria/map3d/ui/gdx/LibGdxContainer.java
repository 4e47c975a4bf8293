/*
 * Wraps one child component in a scene2d Container actor and keeps that actor's size, position,
 * alignment, padding, background and visibility in step with the component's properties each time
 * validate runs. The child is validated first so its actor exists and can be measured. The static
 * layout routine is shared with the label implementation. Each pass disposes the previous
 * background texture before making a new one, and dispose releases the last one.
 */
package net.dorroria.map3d.ui.gdx;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Align;

import net.dorroria.map3d.ui.Component;
import net.dorroria.map3d.ui.components.Container;

/**
 * Implementation of Container that uses a libGDX Container underneath to do the work
 */
public class LibGdxContainer extends Container implements LibGdxComponent {

    /** Inner instance of the libGDX container (only instantiated during validation) */
    private com.badlogic.gdx.scenes.scene2d.ui.Container<? extends Actor> container;

    /** Reference to the background color texture (if applied) so it can be disposed in later validation passes */
    private Texture bgColorTexture;

    /********************************************************
     *  overridden methods
     ********************************************************/

    @Override
    public void validate() {
        Component component = getComponent();
        component.validate();
        // The child must be a LibGdxComponent or the cast throws; its actor is read only after the
        // child's validation, which is where these components create their actors.
        Actor actor = ((LibGdxComponent)component).getActor();
        // Created only once, so later passes update the same actor object rather than replacing
        // it.
        if(container == null) {
            container = new com.badlogic.gdx.scenes.scene2d.ui.Container<>(actor);
        }
        validateContainer(container, this, actor);
        container.setVisible(isVisible());
    }

    /**
     * Width is resolved in this order: explicit render width; otherwise actor width plus
     * horizontal padding; otherwise a Widget's minimum width plus padding; otherwise the width is
     * left unchanged. Example: no render width, actor width 100 and padding 2 on each side gives
     * 104. Height follows the same order with vertical padding.
     */
    static void validateContainer(com.badlogic.gdx.scenes.scene2d.ui.Container<? extends Actor> container, Component component, Actor actor) {
        Float width = component.getRenderWidth();
        Float height = component.getRenderHeight();
        if(width != null) {
            container.setWidth(width);
        } else if(actor.getWidth() > 0) {
            container.setWidth(actor.getWidth() + component.getPaddingLeft() + component.getPaddingRight());
        } else if(actor instanceof Widget) {
            container.setWidth(((Widget) actor).getMinWidth() + component.getPaddingLeft() + component.getPaddingRight());
        }
        if(height != null) {
            container.setHeight(height);
        } else if(actor.getHeight() > 0) {
            container.setHeight(actor.getHeight() + component.getPaddingTop() + component.getPaddingBottom());
        } else if(actor instanceof Widget) {
            container.setHeight(((Widget) actor).getMinHeight() + component.getPaddingTop() + component.getPaddingBottom());
        }
        container.setX(component.getX());
        // Adjusted Y is treated as the top edge, so subtracting the height gives the bottom-left
        // origin scene2d uses; the height must already be set above. Example: adjusted Y 500 and
        // height 20 place the container at 480.
        container.setY(component.getAdjustedY() - container.getHeight());
        int alignment = component.getAlignment();
        // Align is a bit mask, so top wins over bottom and left over right when both bits are set;
        // with neither bit on an axis the container keeps its current alignment there.
        if((alignment & Align.top) != 0) {
            container.top();
        } else if((alignment & Align.bottom) != 0) {
            container.bottom();
        }
        if((alignment & Align.left) != 0) {
            container.left();
        } else if((alignment & Align.right) != 0) {
            container.right();
        }
        container.padLeft(component.getPaddingLeft());
        container.padRight(component.getPaddingRight());
        container.padTop(component.getPaddingTop());
        container.padBottom(component.getPaddingBottom());
        // Dispose any existing background color texture; a new one is created below for the current color
        Texture bgTexture = ((LibGdxComponent)component).getBackgroundTexture();
        // The old texture is released first because every pass builds a fresh one; skipping this
        // would leak a GPU texture on each validation.
        if(bgTexture != null) {
            bgTexture.dispose();
        }
        Integer bgColor = component.getBackgroundColor();
        if(bgColor != null) {
            // A single 1x1 pixel filled with the RGBA8888 color is enough, since the drawable is
            // drawn stretched to the container's size.
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(bgColor);
            pixmap.fill();
            bgTexture = new Texture(pixmap);
            Image image = new Image(bgTexture);
            container.setBackground(image.getDrawable(), false);
            // The pixmap can go once the texture has been created from it; the texture itself is
            // stored on the component so the next pass or dispose can free it.
            pixmap.dispose();
            ((LibGdxComponent)component).setBackgroundTexture(bgTexture);
        } else {
            ((LibGdxComponent)component).setBackgroundTexture(null);
        }
    }

    @Override
    public Actor getActor() {
        return container;
    }

    /********************************************************
     *  public methods
     ********************************************************/

    @Override
    public Texture getBackgroundTexture() {
        return bgColorTexture;
    }

    @Override
    public void setBackgroundTexture(Texture texture) {
        bgColorTexture = texture;
    }

    @Override
    public void dispose() {
        // Clearing the field after disposal stops a later validation from disposing the same
        // texture a second time.
        if(bgColorTexture != null) {
            bgColorTexture.dispose();
            bgColorTexture = null;
        }
    }
}
