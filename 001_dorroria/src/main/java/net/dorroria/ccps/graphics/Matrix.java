/*
 * Declares a 2D transform made of rotations, scales and translations that can map point arrays and
 * fit one quad to another.
 */
package net.dorroria.ccps.graphics;

public interface Matrix {
    void mapPoints(float[] pts);
    boolean postRotate(float degrees);
    boolean postRotate(float degrees, float px, float py);
    boolean postScale(float sx, float sy);
    void setScale(float sx, float sy);
    void setRotate(float f);
    boolean postTranslate(float dx, float dy);
    boolean setQuadToQuad(float[] src, float dst[]);
}
