/*
 * Float rectangle given by four edges, with width, height and intersection with another rectangle.
 */
package net.dorroria.ccps.graphics;

public interface RectF {
    void set(float left, float top, float right, float bottom);

    float left();

    float right();

    float top();

    float bottom();

    float width();

    float height();

    boolean intersect(RectF dst);

}
