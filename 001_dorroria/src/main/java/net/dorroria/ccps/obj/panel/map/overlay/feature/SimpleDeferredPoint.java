/*
 * Holds one map point for deferred drawing: an image placed so that its hotspot falls on the
 * projected centre or, with no style image, an undrawn buffer square at the centre. The
 * constructor fixes the top-left corner and size once, scaled by the display density (1 on
 * desktop). getBoundingRect caches a collision box from them, intersectsAnyOf tests that box
 * against boxes already drawn, and render draws the image either rotated by the style or stretched
 * into its box.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.script.DeviceCapabilities;

public class SimpleDeferredPoint implements DeferredFeature {
    private Bitmap image;
    private final Paint paint;
    private boolean shouldDrawGeoImage;
    private int width;
    private int height;
    private final float xTranslate;
    private final float yTranslate;
    private float hotspotX;
    private float hotspotY;
    private RectF boundingRect;
    private String id;
    private Style style;
    private Feature feature;
    /**
     * Each imageless box shrinks by half of this on every side, so two buffer squares must overlap
     * by more than this many pixels before their boxes collide.
     */
    private Integer overlapSize = GraphicsFactory.convertDipsToPixels(30);

    public SimpleDeferredPoint(String id, Style style, Bitmap image, Feature feature, Paint paint, Point center, Point hotspotPoint) {
        this.id = id;
        this.style = style;
        this.image = image;
        this.feature = feature;
        this.paint = paint;
        if (style.getImage() != null) {
            float density = DeviceCapabilities.isDesktop() ? 1 : GraphicsFactory.getDisplayMetrics().density;
            // Example: hotspot (8,16) at density 2 becomes (16,32); with centre (100,100) the
            // top-left is (84,68), which puts the scaled hotspot pixel on the centre.
            hotspotX = hotspotPoint.getX() * density;
            hotspotY = hotspotPoint.getY() * density;
            // move the top left so that the hotspot lands on the point
            xTranslate = center.getX() - hotspotX;
            yTranslate = center.getY() - hotspotY;
            width = (int)(image.getWidth() * density);
            height = (int)(image.getHeight() * density);
        } else {
            // Without a style image the centre itself is the top-left corner and the box is
            // POINT_BUFFER_PIXELS square.
            xTranslate = center.getX();
            yTranslate = center.getY();
            hotspotX = xTranslate;
            hotspotY = yTranslate;
            width = FeatureRenderer.POINT_BUFFER_PIXELS;
            height = FeatureRenderer.POINT_BUFFER_PIXELS;
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public RectF getBoundingRect() {
        if (boundingRect == null) {
            // Tests the bitmap rather than the style image, so any non-null bitmap gets a box of
            // its density-scaled size.
            if (image != null) {
                float density = DeviceCapabilities.isDesktop() ? 1 : GraphicsFactory.getDisplayMetrics().density;
                int h = (int)(image.getHeight() * density);
                int w = (int)(image.getWidth() * density);
                boundingRect = GraphicsFactory.createRectF(xTranslate, yTranslate, xTranslate + w, yTranslate + h);
            } else {
                // Insets each edge by overlapSize / 2 (integer division); at 60 pixels every edge
                // moves in by 30.
                boundingRect = GraphicsFactory.createRectF(
                        xTranslate + overlapSize / 2,
                        yTranslate + overlapSize / 2,
                        xTranslate + width - overlapSize / 2,
                        yTranslate + height - overlapSize / 2);
            }
        }
        return boundingRect;
    }

    @Override
    public boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {
        RectF me = getBoundingRect();
        for (RectF them : previouslyDrawn) {
            if (me.intersect(them)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(Canvas canvas) {
        canvas.save();
        // Nothing is drawn when the style has no image; the save and restore still run.
        if (style.getImage() != null) {
            // image from a style
            if (style != null && style.getRotation() != null && !style.getRotation().equals("")) {
                // angle was set by the style
                String rotation = style.getRotation(feature);
                // Stays 0 when the style's rotation for this feature cannot be parsed, so the
                // image is then drawn unrotated.
                float rotationDegrees = 0;
                try {
                    rotationDegrees = Float.parseFloat(rotation);
                } catch (Throwable e) {
                    // unparseable rotation, draw unrotated
                }

                Matrix matrix = GraphicsFactory.createMatrix();

                float density = DeviceCapabilities.isDesktop() ? 1 : GraphicsFactory.getDisplayMetrics().density;
                // Scaling first puts the image in pixel units, so the pivot can be the already
                // density-scaled hotspot, which rotation leaves fixed; the translate then moves
                // the top-left to (xTranslate, yTranslate), so the hotspot lands on the centre.
                matrix.postScale(density, density);
                matrix.postRotate(rotationDegrees, hotspotX, hotspotY);
                matrix.postTranslate(xTranslate, yTranslate);
                canvas.drawBitmap(image, matrix, paint);
            } else {
                // no rotation set by the style
                Rect srcRect = GraphicsFactory.createRect(0, 0, image.getWidth(), image.getHeight());
                // Stretches the whole source bitmap into the density-scaled box.
                RectF dstRect = GraphicsFactory.createRectF(xTranslate, yTranslate, xTranslate + width, yTranslate + height);
                canvas.drawBitmap(image, srcRect, dstRect, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public String getId() {
        // A displayable feature's own id takes precedence over the id given to the constructor.
        return feature instanceof DisplayableFeature ? ((DisplayableFeature)feature).getId() : id;
    }

    @Override
    public Integer getPriority() {
        // Null when there is no style.
        return style == null ? null : style.getPriority();
    }
}
