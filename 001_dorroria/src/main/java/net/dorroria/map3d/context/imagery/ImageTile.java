/*
 * Holds the state of one image draped on a terrain tile, from the source of the image to its
 * loaded texture. One constructor makes a tile addressed by URL, with its texture-coordinate
 * mapping and tiling system. The other makes a tile addressed by zoom, column and row. Every other
 * field starts empty and is filled through setters by the loading code. The texture and the ready
 * and failed flags are all set from outside.
 */
package net.dorroria.map3d.context.imagery;

import com.badlogic.gdx.graphics.Texture;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.resources.TextureProvider;

/**
 * One imagery tile draped on a quadtree tile: where its image comes from (a URL or a
 * TextureProvider), the area it covers and how its texture maps onto the quadtree tile.
 */
public class ImageTile implements Disposable {
    private String tileUrl;
    private GeodeticRectangle rectangle;
    /**
     * Never set by either constructor; it stays null until setNativeRectangle is called.
     */
    private GeodeticRectangle nativeRectangle;
    private Rectangle textureCoordinateRect;
    /**
     * Set only by the URL constructor; it is null for grid-addressed tiles.
     */
    private Vector4d textureTranslationAndScale;
    private TilingSystem tilingSystem;
    private TextureProvider textureProvider;
    private Texture texture;
    /**
     * Changed only by setReady and by dispose, which resets it to false.
     */
    private boolean ready;
    /**
     * Not reset by dispose, so a failure mark outlives the texture.
     */
    private boolean textureFailed;
    /**
     * Filled only by the grid constructor; for URL tiles these stay 0 until set.
     */
    private int col, row, zoomLevel;
    /**
     * Never set by a constructor; both stay 0 until their setters run.
     */
    private int width, height;

    /**
     * URL-addressed tile. The grid position stays 0 and the native rectangle stays null.
     */
    public ImageTile(String tileUrl, GeodeticRectangle rectangle, Rectangle textureCoordinateRect,
            Vector4d textureTranslationAndScale, TilingSystem tilingSystem) {
        this.tileUrl = tileUrl;
        this.rectangle = rectangle;
        this.textureCoordinateRect = textureCoordinateRect;
        this.textureTranslationAndScale = textureTranslationAndScale;
        this.tilingSystem = tilingSystem;
    }

    /**
     * Grid-addressed tile. The URL, texture mapping and tiling system stay null.
     */
    public ImageTile(int zoomLevel, int col, int row, GeodeticRectangle rectangle) {
        this.zoomLevel = zoomLevel;
        this.col = col;
        this.row = row;
        this.rectangle = rectangle;
    }

    /** Releases this tile's reference to its texture. */
    @Override
    public void dispose() {
        if (texture != null) {
            // In libGDX this frees the texture itself, so any other holder of the same Texture
            // loses it too.
            texture.dispose();
            texture = null;
        }
        // Dropping ready marks the tile as needing a texture again.
        ready = false;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public GeodeticRectangle getRectangle() {
        return rectangle;
    }

    public Rectangle getTextureCoordinateRect() {
        return textureCoordinateRect;
    }

    public Vector4d getTextureTranslationAndScale() {
        return textureTranslationAndScale;
    }

    public TilingSystem getTilingSystem() {
        return tilingSystem;
    }

    public GeodeticRectangle getNativeRectangle() {
        return nativeRectangle;
    }

    public void setNativeRectangle(GeodeticRectangle nativeRectangle) {
        this.nativeRectangle = nativeRectangle;
    }

    public TextureProvider getTextureProvider() {
        return textureProvider;
    }

    public void setTextureProvider(TextureProvider textureProvider) {
        this.textureProvider = textureProvider;
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Replaces the reference without disposing any earlier texture. Only the texture held when
     * dispose runs is freed.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isTextureFailed() {
        return textureFailed;
    }

    public void setTextureFailed(boolean textureFailed) {
        this.textureFailed = textureFailed;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
