package net.dorroria.map3d.ui.gdx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Methods that LibGdx components must implement so they can be validated/managed at the window level
 */
interface LibGdxComponent {

    /**
     * Return the container Actor backing this component
     *
     * @return Actor containing the component's visual elements
     */
    Actor getActor();

    /**
     * Get the texture used for the background wrapped by the Actor container
     *
     * @return the background texture
     */
    Texture getBackgroundTexture();

    /**
     * Set the background texture used by the Actor container (and note that its reference may have been disposed)
     *
     * @param bgColorTexture the background texture
     */
    void setBackgroundTexture(Texture bgColorTexture);

}
