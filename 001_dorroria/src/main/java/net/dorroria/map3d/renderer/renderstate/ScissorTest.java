/*
 * Plain mutable holder for the scissor test: an enabled flag and an integer rectangle given as x,
 * y, width and height.
 */
package net.dorroria.map3d.renderer.renderstate;

/**
 * Scissor-test settings; disabled with an empty region by default.
 */
public class ScissorTest {
    private boolean enabled;
    /**
     * No setter checks its value, so a negative width or height is stored as given; all four start
     * at 0.
     */
    private int x, y, width, height;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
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
