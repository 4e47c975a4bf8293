/*
 * A mutable float rectangle. Its edges change only through set, and width and height are derived
 * from them.
 */
package net.dorroria.ccps.graphics;

/**
 * Float rectangle, as Android's RectF.
 */
public class JavaGuiRectF implements RectF {

    private float left;
    private float top;
    private float right;
    private float bottom;

    public JavaGuiRectF() {
    }

    /**
     * Copies an integer rectangle's edges as floats.
     */
    public JavaGuiRectF(Rect r) {
        set(r.left(), r.top(), r.right(), r.bottom());
    }

    @Override
    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public float left() {
        return left;
    }

    @Override
    public float right() {
        return right;
    }

    @Override
    public float top() {
        return top;
    }

    @Override
    public float bottom() {
        return bottom;
    }

    @Override
    public float width() {
        // Not clamped, so the result is negative when right is less than left.
        return right - left;
    }

    @Override
    public float height() {
        return bottom - top;
    }

    /**
     * As Android: when dst overlaps this rectangle, this becomes the overlap and true is returned;
     * otherwise false and this is left unchanged.
     */
    @Override
    public boolean intersect(RectF dst) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect. For
        // example, (0,0,10,10) with (5,5,20,20) becomes (5,5,10,10).
        if (left < dst.right() && dst.left() < right && top < dst.bottom() && dst.top() < bottom) {
            set(Math.max(left, dst.left()), Math.max(top, dst.top()), Math.min(right, dst.right()),
                    Math.min(bottom, dst.bottom()));
            return true;
        }
        return false;
    }
}
