/*
 * A mutable integer rectangle whose edges change only through set. Width, height, centre,
 * containment and union are computed from the edges on each call, and left >= right or top >=
 * bottom counts as empty.
 */
package net.dorroria.ccps.graphics;

/**
 * Integer rectangle; right and bottom are exclusive, as in Android's Rect.
 */
public class JavaGuiRect implements Rect {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public JavaGuiRect() {
    }

    @Override
    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public int left() {
        return left;
    }

    @Override
    public int right() {
        return right;
    }

    @Override
    public int top() {
        return top;
    }

    @Override
    public int bottom() {
        return bottom;
    }

    @Override
    public int width() {
        return right - left;
    }

    @Override
    public int height() {
        return bottom - top;
    }

    @Override
    public float exactCenterX() {
        // Float maths keeps the half, e.g. left 0 and right 5 give 2.5.
        return (left + right) * 0.5f;
    }

    @Override
    public float exactCenterY() {
        return (top + bottom) * 0.5f;
    }

    @Override
    public boolean contains(int x, int y) {
        // An empty rectangle contains nothing. For (0,0,10,10), (9,9) is inside and (10,10) is
        // not.
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * Grows this rectangle to enclose other. An empty other changes nothing; an empty this
     * becomes other.
     */
    @Override
    public void union(Rect other) {
        if (other.left() >= other.right() || other.top() >= other.bottom()) {
            return;
        }
        // When both are non-empty, e.g. (0,0,10,10) with (5,5,20,8) becomes (0,0,20,10).
        if (left < right && top < bottom) {
            set(Math.min(left, other.left()), Math.min(top, other.top()), Math.max(right, other.right()),
                    Math.max(bottom, other.bottom()));
        } else {
            set(other.left(), other.top(), other.right(), other.bottom());
        }
    }
}
