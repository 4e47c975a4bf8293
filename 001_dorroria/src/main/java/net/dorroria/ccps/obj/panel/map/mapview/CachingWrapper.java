/*
 * Holds the rendering state shared between a CachingRunnable on its executor and the view. This
 * covers the executor, the onscreen and offscreen bitmaps, the canvas bound to the offscreen one,
 * and the CachedBitmap describing the last finished frame. The object's own monitor guards these
 * fields, and run() locks the same object.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;

class CachingWrapper {
    protected CCPSThreadPoolExecutor cachingPoolExecutor;
    protected CachedBitmap cachedBitmap;
    protected Paint cachedBitmapPaint;
    protected MapViewCanvas cachedCanvas;

    protected Bitmap onscreenBitmap = null;
    protected Bitmap offscreenBitmap = null;
    protected Canvas offscreenCanvas = null;

    protected CachingRunnable cachingRunnable;

    protected Point ulPixels, lrPixels;

    public CachingWrapper(String threadName,
                          CachingRunnable cachingRunnable) {
        this.cachingRunnable = cachingRunnable;
        // The executor is named after threadName and fed by an unbounded LinkedBlockingQueue.
        cachingPoolExecutor = new CCPSThreadPoolExecutor(
                "MapView " + threadName + " Caching Thread", 1, 10L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        cachedBitmap = new CachedBitmap();
        offscreenCanvas = GraphicsFactory.createCanvas();
        cachedBitmapPaint = GraphicsFactory.createPaint();
        cachedBitmapPaint.setDither(false);
        ulPixels = GraphicsFactory.createPoint();
        lrPixels = GraphicsFactory.createPoint();
    }

    public void destroy() {
        synchronized (this) {
            if (cachingPoolExecutor != null) {
                // shutdownNow drops queued tasks and interrupts running ones. The null executor is
                // the flag run() checks to skip drawing and swapping, and the bitmaps are dropped
                // here without being recycled.
                cachingPoolExecutor.shutdownNow();
                cachingPoolExecutor = null;
            }
            onscreenBitmap = null;
            offscreenBitmap = null;
            cachedBitmap = null;
            cachedCanvas = null;
            offscreenCanvas = null;
        }
    }
}
