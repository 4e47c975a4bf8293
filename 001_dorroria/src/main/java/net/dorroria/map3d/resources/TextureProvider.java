/*
 * Contract for asynchronously supplying a texture for an image tile, returning a cancellable
 * handle.
 */
package net.dorroria.map3d.resources;

import com.badlogic.gdx.graphics.Texture;

import net.dorroria.map3d.context.imagery.ImageTile;

public interface TextureProvider {
    public Cancellable getTexture(ImageTile imageTile, ResourceCallback<Texture> callback);
}
