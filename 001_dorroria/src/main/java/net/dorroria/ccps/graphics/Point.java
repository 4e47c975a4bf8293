/*
 * Integer position whose coordinates are read and set singly or together.
 */
package net.dorroria.ccps.graphics;

public interface Point {
    int getX();
    int getY();
    void setX(int value);
    void setY(int value);
    void set(int x, int y);
}
