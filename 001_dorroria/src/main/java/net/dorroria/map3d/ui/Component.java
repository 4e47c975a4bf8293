package net.dorroria.map3d.ui;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.renderer.scene.Viewport;

/**
 * Base class from which UI components must extend.
 */
public abstract class Component implements Disposable {
    /** Validation will fill the parent area inside padding. */
    public final static float FILL = -1f;
    /** Validation will center the inner component. */
    public final static int CENTER = 1;
    /** Validation will position the inner component at the top. 1 << 1 */
    public final static int TOP = 2;
    /** Validation will position the inner component at the bottom. 1 << 2 */
    public final static int BOTTOM = 4;
    /** Validation will position the inner component at the left. 1 << 3 */
    public final static int LEFT = 8;
    /** Validation will position the inner component at the right. 1 << 4 */
    public final static int RIGHT = 16;
    /** Validation will position the inner component at the top left. */
    public final static int TOP_LEFT = TOP | LEFT;
    /** Validation will position the inner component at the top right. */
    public final static int TOP_RIGHT = TOP | RIGHT;
    /** Validation will position the inner component at the bottom left. */
    public final static int BOTTOM_LEFT = BOTTOM | LEFT;
    /** Validation will position the inner component at the bottom right. */
    public final static int BOTTOM_RIGHT = BOTTOM | RIGHT;

    private float x;
    private float y;
    /**
     * Null means no size has been set. FILL stretches the component from its x or y to the
     * viewport edge.
     */
    private Float width;
    private Float height;

    private float paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * Alignments are bit flags combined with |, such as TOP | LEFT for the default.
     */
    private int alignment = TOP_LEFT;
    private Integer backgroundColor;
    private boolean visible = true;

    /** If needsValidation = true, the sizing or layout of the components has been changed, and will be validated before rendering. */
    protected boolean needsValidation = true;

    /** Validator method that will be executed before rendering components. */
    public abstract void validate();

    /**
     * Every setter calls invalidate so that the next render revalidates the layout.
     */
    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        invalidate();
    }

    public float getX() { return x; }
    public void setX(float x) {
        this.x = x;
        invalidate();
    }

    public float getY() { return y; }

    /**
     * Converts y to an origin at the bottom. A viewport of height 800 with top 0 and y 100 gives
     * 700.
     */
    public float getAdjustedY() {
        Viewport v = Context.getInstance().getViewport();
        return v.getHeight() - v.getTop() - y;
    }

    public void setY(float y) {
        this.y = y;
        invalidate();
    }

    public Float getWidth() { return width;
    }
    /**
     * Returns null when no width is set. FILL resolves against the current viewport, so width 1024
     * and x 24 give 1000.
     */
    public Float getRenderWidth() {
        if (width == null) return width;

        if (width == FILL) {
            return Context.getInstance().getViewport().getWidth() - x;
        } else {
            return width;
        }
    }
    public void setWidth(Float width) {
        this.width = width;
        invalidate();
    }

    public Float getHeight() { return height; }
    /**
     * Same rule as the width: null stays null, and FILL resolves to the viewport height minus y.
     */
    public Float getRenderHeight() {
        if (height == null) return height;
        if (height == FILL) {
            return Context.getInstance().getViewport().getHeight() - y;
        } else {
            return height;
        }

    }
    public void setHeight(Float height) {
        this.height = height;
        invalidate();
    }

    public float getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
        invalidate();
    }

    public float getPaddingRight() { return paddingRight; }
    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
        invalidate();
    }

    public float getPaddingTop() { return paddingTop; }
    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
        invalidate();
    }

    public float getPaddingBottom() { return paddingBottom; }
    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
        invalidate();
    }
    public void setPadding(float padding) {
        this.paddingLeft = padding;
        this.paddingRight = padding;
        this.paddingTop = padding;
        this.paddingBottom = padding;
        invalidate();
    }

    public int getAlignment() { return alignment; }
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        invalidate();
    }

    public Integer getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    /**
     * This only sets the flag. UIManager.render later calls validate and clears it.
     */
    public void invalidate() {
        this.needsValidation = true;
    }
}
