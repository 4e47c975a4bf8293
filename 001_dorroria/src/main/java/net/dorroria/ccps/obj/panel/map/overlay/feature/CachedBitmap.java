package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * A bitmap cached together with the ul and lr corners of the area it covers.
 */
class CachedBitmap {
    private Bitmap bitmap = null;
    private PointD ul;
    private PointD lr;
    /**
     * Starts valid, with invalidTime 0 until the first invalidation.
     */
    private boolean invalid = false;
    private long invalidTime = 0;

    /**
     * @return the cached bitmap based on the corresponding boundaries
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @param bitmap the bitmap to set
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return the upper left corner of its boundary box
     */
    public PointD getUl() {
        return ul;
    }

    /**
     * @param ul the upper left corner to set
     */
    public void setUl(PointD ul) {
        this.ul = ul;
    }

    /**
     * @return the lower right corner of its boundary box
     */
    public PointD getLr() {
        return lr;
    }

    /**
     * @param lr the lower right corner to set
     */
    public void setLr(PointD lr) {
        this.lr = lr;
    }

    /**
     * @return true if bitmap is invalid, false if not
     */
    public boolean isInvalid() {
        return invalid;
    }

    public long getInvalidTime() {
        return invalidTime;
    }

    /**
     * sets validity of the bitmap
     *
     * @param invalid true if invalid, false if is valid
     */
    public void setInvalid(boolean invalid) {
        // invalidTime records only the latest invalidation; clearing the flag keeps the old time.
        if (invalid) {
            invalidTime = System.currentTimeMillis();
        }
        this.invalid = invalid;
    }
}
