/*
 * Pairs the last rendered map bitmap with the map coordinates of its top-left (ul) and
 * bottom-right (lr) pixels. CachingRunnable.run fills these in after each pass that is not
 * cancelled.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

class CachedBitmap {

    private Bitmap bitmap = null;
    private PointD ul, lr;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public PointD getUl() {
        return ul;
    }

    public void setUl(PointD ul) {
        this.ul = ul;
    }

    public PointD getLr() {
        return lr;
    }

    public void setLr(PointD lr) {
        this.lr = lr;
    }

}
