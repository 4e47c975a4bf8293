/*
 * Renders the label's text as a scene2d label inside a scene2d container, creating both on the
 * first validation and refreshing text, color, layout and visibility on each later pass. Layout
 * and background come from the shared container routine in LibGdxContainer, and dispose frees the
 * background texture that routine leaves behind.
 */
package net.dorroria.map3d.ui.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import net.dorroria.map3d.ui.components.Label;

/**
 * Implementation of the Label widget using LibGdx as the rendering implementation
 */
class LibGdxLabel extends Label implements LibGdxComponent {

    /** Container wrapping the label (only instantiated during validation) */
    private Container<com.badlogic.gdx.scenes.scene2d.ui.Label> container;

    /** Internal label widget (only instantiated during validation) */
    private com.badlogic.gdx.scenes.scene2d.ui.Label label;

    /** Reference to the background color texture (if applied) so it can be disposed in later validation passes */
    private Texture bgColorTexture;

    /********************************************************
     *  overridden methods
     ********************************************************/

    @Override
    public void validate() {
        // The font is chosen on every pass, but it only goes into the style when the label is
        // first built, so toggling the shadow flag later does not switch fonts.
        BitmapFont font = isShadow() ? Fonts.getShadow16Font() : Fonts.getDefaultFont();
        if(label == null) {
            com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle style = new com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle(font, null);
            label = new com.badlogic.gdx.scenes.scene2d.ui.Label(null, style);
            container = new Container<>(label);
            label.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    System.out.println("Clicked");
                }
            });
        }
        label.setText(getText());
        // Text color is applied only to plain labels; shadowed labels keep the style's font color,
        // which starts as null.
        if(!isShadow()) {
            label.getStyle().fontColor = new Color(getTextColor());
        }
        // Text sits at the top-left inside the label, while the container's own alignment places
        // the label within its bounds.
        label.setAlignment(Align.topLeft);
        // This label supplies the padding, position, alignment and background color, and the inner
        // scene2d label is the actor whose size is measured.
        LibGdxContainer.validateContainer(container, this, label);
        container.setVisible(isVisible());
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
        if(bgColorTexture != null) {
            bgColorTexture.dispose();
            bgColorTexture = null;
        }
    }
}
