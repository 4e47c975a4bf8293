/*
 * A mutable integer point for the Point interface. x and y start at 0 and change only through
 * setX, setY and set.
 */
package net.dorroria.ccps.graphics;

/**
 * Integer pixel point.
 */
public class JavaGuiPoint implements Point {

    private int x;
    private int y;

    public JavaGuiPoint() {
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setX(int value) {
        x = value;
    }

    @Override
    public void setY(int value) {
        y = value;
    }

    @Override
    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
