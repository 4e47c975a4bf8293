/*
 * Pixel rectangle of the view, readable field by field and written only as a whole through set.
 */
package net.dorroria.map3d.renderer.scene;

/**
 * The pixel rectangle the scene is drawn into.
 */
public class Viewport {
    private int left, top, width, height;

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Stores the four values without checks; before the first call all are 0.
     */
    public void set(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
