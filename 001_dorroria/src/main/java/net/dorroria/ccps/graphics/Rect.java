/*
 * Integer rectangle given by four edges, with size, exact centre, point containment and union.
 */
package net.dorroria.ccps.graphics;

public interface Rect {
    void set(int left, int top, int right, int bottom);

    int left();

    int right();

    int top();

    int bottom();

    int width();

    int height();

    float exactCenterX();

    float exactCenterY();

    boolean contains(int x, int y);

    void union(Rect other);
}
