/*
 * Draws one bitmap as a basemap, stretched between the viewport pixel positions of coordinate
 * (0,0) and of the bitmap's width and height. It draws only when the viewport uses the SRS given
 * at construction. Bounds and the supported SRS list are reported in SRS.IMAGE_PIXELS. The points
 * and rectangles are created once and rewritten on each draw, so draws share that state.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public class ImageOverlay extends BasemapOverlay
{
    private final Paint paint;
    private final Bitmap bitmap;
    private final SRS srs;
    private final Point tlPixel;
    private final Point brPixel;

    private final PointD tlCrs;
    private final PointD brCrs;

    private final Rect srcRect;
    private final Rect dstRect;

    public ImageOverlay(Bitmap bitmap, SRS srs)
    {
        this.srs = srs;
        this.bitmap = bitmap;
        this.paint = GraphicsFactory.createPaint();
        this.paint.setDither(false);
        this.paint.setAntiAlias(false);
        this.tlPixel = GraphicsFactory.createPoint();
        this.brPixel = GraphicsFactory.createPoint();
        // The source rectangle is the whole bitmap, and the corners map image pixel space
        // one-to-one: an 800x600 bitmap spans (0,0) to (800,600).
        this.srcRect = GraphicsFactory.createRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        this.tlCrs = new PointD(0.0, 0.0);
        this.brCrs = new PointD(bitmap.getWidth(), bitmap.getHeight());

        this.dstRect = GraphicsFactory.createRect();
    }

    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred, boolean synchronous)
    {
        MapViewport vp = canvas.getMapViewport();

        // With any other viewport SRS nothing is drawn, yet the method still reports DRAWN.
        if (srs.equals(vp.getSrs()))
        {
            vp.toPixels(tlCrs, tlPixel);
            vp.toPixels(brCrs, brPixel);

            // The destination rectangle comes from the two converted corners, so the bitmap moves
            // and scales with the viewport's pixel mapping.
            this.dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
            canvas.getCanvas().drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        return RenderStatus.DRAWN;
    }

    @Override
    public Envelope getBounds()
    {
        // Bounds always use SRS.IMAGE_PIXELS and the bitmap's size, whatever SRS was passed to the
        // constructor.
        return new Envelope(SRS.IMAGE_PIXELS, 0.0, 0.0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean enableLayerWithId(String basemapId)
    {
        return false;
    }

    @Override
    public List<SRS> getSupportedSrsList()
    {
        return Arrays.asList(SRS.IMAGE_PIXELS);
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint()
    {
        return "image_overlay";
    }
}
