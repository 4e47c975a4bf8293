/*
 * Renders the project's Canvas drawing calls into a JavaNoGuiBitmap's BufferedImage through
 * Java2D, with no window involved. Every drawing call goes through getGraphics, which returns the
 * top of a stack of Graphics2D copies made by save and removed by restore, or the bitmap's own
 * Graphics2D when the stack is empty, so setBitmap must come before drawing. Shapes, lines,
 * rectangles and paths go through drawShape, which has applyPaint set colour, stroke, hints and
 * texture and then fills and/or strokes by the paint's style. Text becomes glyph outlines drawn by
 * drawTextShape, which strokes a shadow first when one is set. The reusable path and rectangles
 * are scratch objects overwritten by several methods, so their contents only hold within a single
 * call.
 */
package net.dorroria.ccps.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * @see Canvas
 */
public class JavaNoGuiCanvas implements Canvas {
    /**
     * Target of all drawing; null until setBitmap is called. clear, getWidth and getHeight
     * tolerate null, but getGraphics dereferences it whenever the save stack is empty.
     */
    private JavaNoGuiBitmap bitmap;
    /**
     * Scratch path reset and rebuilt by drawLine and both drawRect overloads; held as JavaGuiPath
     * so its Java2D path field can be handed straight to drawShape.
     */
    private JavaGuiPath reusablePath = (JavaGuiPath) GraphicsFactory.createPath();
    /**
     * Scratch rectangles filled by clipRect(float...) and the drawBitmap overloads instead of
     * allocating new ones on each call.
     */
    private Rect reusableRect = GraphicsFactory.createRect();
    private RectF reusableRectF = GraphicsFactory.createRectF();
    /**
     * Each save pushes a copy of the current Graphics2D, so translate, rotate and clip calls
     * affect only that copy until restore disposes it and the previous state is current again.
     */
    private Stack<Graphics2D> graphicsStack = new Stack<>();


    @Override
    public boolean clipPath(Path path) {
        // Java2D intersects the current clip with the path; true is returned whatever the
        // resulting clip is.
        getGraphics().clip(((JavaGuiPath)path).path);
        return true;
    }

    @Override
    public boolean clipRect(RectF rect) {
        // Edges are truncated to ints, e.g. left 1.7 and width 2.6 give a clip starting at x 1
        // that is 2 pixels wide.
        getGraphics().clipRect((int)rect.left(), (int)rect.top(),
                (int)rect.width(), (int)rect.height());
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        // Overwrites reusableRectF, then reuses the RectF overload.
        reusableRectF.set(left, top, right, bottom);
        return clipRect(reusableRectF);
    }

    /**
     * @see Canvas#clear()
     */
    @Override
    public void clear() {
        if(null != bitmap) {
            bitmap.clearBufferedImage();
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect srcRect, Rect dstRect, Paint paint) {
        // Wraps the integer destination in a new JavaGuiRectF on each call rather than the shared
        // reusableRectF.
        drawBitmap(bitmap, srcRect, new JavaGuiRectF(dstRect), paint);
    }

    /**
     * @see Canvas#drawBitmap(Bitmap, Rect, RectF, Paint)
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Rect srcRect, RectF dstRect, Paint paint) {
        // A null source means the whole bitmap, e.g. a 40x30 bitmap gives (0,0,40,30).
        if(srcRect == null) {
            srcRect = reusableRect;
            srcRect.set(0,0, bitmap.getWidth(), bitmap.getHeight());
        }
        // A null destination means an unscaled copy at the origin, sized like the source.
        if(dstRect == null) {
            dstRect = reusableRectF;
            dstRect.set(0, 0, srcRect.width(), srcRect.height());
        }

        JavaGuiPaint jgPaint = (JavaGuiPaint)paint;
        // A Graphics2D carried by the paint, such as the transformed copy set by the Matrix
        // overload, takes precedence over the canvas's current graphics.
        Graphics2D g = jgPaint == null ? null : jgPaint.getGraphics();
        if(g == null)
            g = getGraphics();
        // With a null paint applyPaint returns at once, so the image is drawn with whatever colour
        // and hints g already has.
        applyPaint(g, paint, null);

        // The composite is saved so the alpha change below covers only this one image.
        Composite comp = g.getComposite();
        // Paint alpha becomes a 0..1 blending factor, e.g. 128 gives 128/255 ≈ 0.502.
        if(paint != null && paint.getAlpha() != 255)
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    paint.getAlpha()/255f));
        // This drawImage form takes corner coordinates for both regions and scales the source
        // region to fill the destination; destination edges are truncated to ints.
        g.drawImage(((JavaNoGuiBitmap)bitmap).getBufferedImage(),
                (int) dstRect.left(), (int) dstRect.top(),
                (int) dstRect.right(), (int) dstRect.bottom(),
                srcRect.left(), srcRect.top(),
                srcRect.right(), srcRect.bottom(),
                null);
        g.setComposite(comp);
    }

    /**
     * @see Canvas#drawBitmap(Bitmap, float, float, Paint)
     */
    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // Destination keeps the bitmap's size at the given position, e.g. a 40x30 bitmap at
        // (10.5,5) gives (10.5,5,50.5,35), later truncated to (10,5,50,35).
        reusableRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        reusableRectF.set(left, top, left+reusableRect.width(), top+reusableRect.height());
        drawBitmap(bitmap, reusableRect, reusableRectF, paint);
    }

    /**
     * @see Canvas#drawBitmap(Bitmap, Matrix, Paint)
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        AffineTransform aTransform = ((JavaGuiMatrix)matrix).getAffineTransform();
        if(aTransform == null) {
            //matrix contains more than just an affine transformation
            //so apply it directly to the bitmap
            ((JavaNoGuiBitmap)bitmap).applyTransformationMatrix(matrix);
            // The transform has been applied to the bitmap object itself, so it is then drawn
            // untransformed at the origin.
            drawBitmap(bitmap, 0, 0, paint);
        } else {
            // A copy is used so the transform stays out of the canvas state; setTransform replaces
            // rather than combines with the current transform, so earlier translate or rotate
            // calls do not apply to this draw.
            Graphics2D g = (Graphics2D)getGraphics().create();
            g.setTransform(aTransform);
            // The copy is lent to the paint so the inner drawBitmap picks it up, then the paint's
            // previous graphics is put back; paint must be non-null on this path.
            Graphics2D oldG = ((JavaGuiPaint)paint).getGraphics();
            ((JavaGuiPaint)paint).setGraphics(g);
            drawBitmap(bitmap, 0, 0, paint);
            ((JavaGuiPaint)paint).setGraphics(oldG);
        }
    }

    /**
     * @see Canvas#drawCircle(float, float, float, Paint)
     */
    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        // Java2D ellipses take a bounding box, e.g. centre (10,10) with radius 5 gives box
        // (5,5,10,10).
        Ellipse2D.Float circle = new Ellipse2D.Float(cx-radius, cy-radius, radius*2f, radius*2f);
        drawShape(circle, paint);
    }

    /**
     * Splits each packed colour int into red, green, blue and alpha with the project's Color
     * helpers and builds the matching java.awt.Color.
     */
    private java.awt.Color[] convertColorArr(int[] colors) {
        java.awt.Color[] jColors = new java.awt.Color[colors.length];
        for(int i = 0; i < colors.length; i++) {
            jColors[i] = new java.awt.Color(Color.red(colors[i]), Color.green(colors[i]),
                        Color.blue(colors[i]), Color.alpha(colors[i]));
        }

        return jColors;
    }

    @Override
    public void drawLinearGradient(Path path, float gradX1, float gradY1,
                    float gradX2, float gradY2, float[] dist, int[] colors) {
        // REFLECT mirrors the gradient beyond its end points; Java2D requires dist to rise within
        // 0..1 and match colors in length, and throws IllegalArgumentException otherwise.
        LinearGradientPaint paint = new LinearGradientPaint(gradX1, gradY1,
                gradX2, gradY2, dist, convertColorArr(colors),
                MultipleGradientPaint.CycleMethod.REFLECT);
        // The gradient is set straight on the graphics without applyPaint, and it remains the
        // graphics' paint until a later setColor or setPaint replaces it.
        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(((JavaGuiPath)path).path);
    }

    @Override
    public void drawRadialGradient(Path path, float centX, float centY, float radius,
                                   float[] dist, int[] colors) {
        // Without a cycle method Java2D uses NO_CYCLE, so the last colour extends past the radius.
        RadialGradientPaint paint = new RadialGradientPaint(
                new Point2D.Float(centX, centY), radius, dist, convertColorArr(colors));
        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(((JavaGuiPath)path).path);
    }

    @Override
    public void drawRadialGradient(RectF rect, float[] dist, int[] colors) {
        // Centre of the rectangle with radius half its larger side, e.g. a 100x40 rectangle at
        // (0,0) gives centre (50,20) and radius 50; the fill is the ellipse inscribed in the
        // rectangle.
        Point2D.Float cent = new Point2D.Float((rect.width()/2f)+rect.left(),
                (rect.height()/2f)+rect.top());
        RadialGradientPaint paint = new RadialGradientPaint(
                cent, rect.width() > rect.height()
                        ? rect.width()/2f : rect.height()/2f, dist, convertColorArr(colors));
        Ellipse2D.Float circle = new Ellipse2D.Float(rect.left(), rect.top(), rect.width(), rect.height());

        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(circle);
    }

    /**
     * @see Canvas#drawLine(float, float, float, float, Paint)
     */
    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY,
                          Paint paint) {
        // A two-point path encloses no area, so the visible line comes from the stroke that
        // drawShape applies for STROKE styles.
        reusablePath.reset();
        reusablePath.moveTo(startX, startY);
        reusablePath.lineTo(stopX, stopY);
        drawPath(reusablePath, paint);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        drawShape(((JavaGuiPath)path).path, paint);
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        // Thin points are written as one pixel straight into the image, bypassing transform, clip
        // and compositing; the pixel is packed ARGB, e.g. alpha 0x80 and colour 0x123456 give
        // 0x80123456, and coordinates are truncated.
        if(paint.getStrokeWidth() <= 1) {
            getGraphics();

            JavaGuiPaint jgPaint = ((JavaGuiPaint)paint);
            getBitmap().getBufferedImage().setRGB((int)x, (int)y,
                    ((jgPaint.alpha & 0xFF) << 24) |
                            (jgPaint.color & 0x00FFFFFF));
        } else {
            // A zero-length stroked line, whose dot shape comes from the stroke cap.
            drawLine(x, y, x, y, paint);
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        reusablePath.reset();
        // Odd integer stroke widths pull the right and bottom edges in by one, e.g. (0,0,10,10)
        // with width 1 is traced to corner (9,9); the Rect overload below makes no such change.
        if(((int)paint.getStrokeWidth() % 2) == 1) {
            right -= 1;
            bottom -= 1;
        }
        // Traced anticlockwise on screen: top-left, bottom-left, bottom-right, top-right, then
        // closed.
        reusablePath.moveTo(left, top);
        reusablePath.lineTo(left, bottom);
        reusablePath.lineTo(right, bottom);
        reusablePath.lineTo(right, top);
        reusablePath.close();
        drawPath(reusablePath, paint);
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        reusablePath.reset();
        reusablePath.moveTo(rect.left(), rect.top());
        reusablePath.lineTo(rect.left(), rect.bottom());
        reusablePath.lineTo(rect.right(), rect.bottom());
        reusablePath.lineTo(rect.right(), rect.top());
        reusablePath.close();
        drawPath(reusablePath, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // Without a shape applyPaint sets no texture, so text gets the plain colour; y is the
        // baseline, as drawString expects.
        Graphics2D g = getGraphics();
        applyPaint(g, paint, null);
        Font font = ((JavaGuiPaint) paint).getFont();
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Draws the specified text in the specified bounds, wrapping it if necessary,
     * and taking care to break on word boundaries when possible.
     * Text is rotated prior to rendering.
     *
     * @see Canvas#drawText(String, RectF, Paint.Align, Paint.Align, Paint, double)
     */
    @Override
    public void drawText(String text, RectF bounds, Paint.Align hAlign, Paint.Align vAlign, Paint paint, double rotation) {
        drawText(text, bounds, hAlign, vAlign, paint, null, rotation);
    }

    /**
     * Draws the specified text in the specified bounds, wrapping it if necessary,
     * and taking care to break on word boundaries when possible.
     * Draws the bounds before drawing the text, using the paint associated with bgPaint.
     * Text is rotated prior to rendering.
     * Note: text bounding rectangle is not rotated.
     *
     * @see Canvas#drawText(String, RectF, Paint.Align, Paint.Align, Paint, Paint, double)
     */
    @Override
    public void drawText(String text, RectF bounds, Paint.Align hAlign, Paint.Align vAlign, Paint paint, Paint bgPaint, double rotation) {
        // Hints are set before save below, so the saved copy inherits them.
        prepareForTextRendering(paint);

        Graphics2D g = getGraphics();
        Font font = ((JavaGuiPaint)paint).getFont();
        FontMetrics fm = g.getFontMetrics(font);
        FontRenderContext frc = g.getFontRenderContext();

        // Wrapping happens only when the whole text is wider than the truncated bounds width;
        // otherwise the text stays one line, embedded newlines included.
        int width = (int)bounds.width(), lineHeight;
        List<String> lines;
        if(fm.stringWidth(text) > bounds.width())
            lines = FontMetricsStringUtils.wrap(text, fm, width);
        else
            lines = Arrays.asList(text);
        // Java2D line height is ascent plus descent plus leading.
        lineHeight = fm.getHeight();

        // All following translations happen on the saved copy, so restore at the end undoes them
        // in one step.
        save();
        if(bgPaint != null)
            drawRect(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), bgPaint);

        // Padding moves x only when both left and top are non-zero; y moves to the first baseline
        // plus half the descent, e.g. left 10, top 20, ascent 12, descent 4 give translate(13,34).
        float padding = 3;
        translate(bounds.left()+
                    (bounds.left() != 0 && bounds.top() != 0 ? padding : 0),
                bounds.top()+fm.getAscent()+(fm.getDescent()/2));
        // Centring example: bounds height 100, descent 4 and three 18-pixel lines give height 96
        // and a shift of 48 - 27 = 21; the block height is halved with integer division.
        if (vAlign != Paint.Align.TOP) {
            float height = bounds.height()-fm.getDescent();
            if(vAlign == Paint.Align.CENTER)
                translate(0, (height/2f)-((lines.size()*lineHeight)/2));
            else if(vAlign == Paint.Align.BOTTOM) {
                translate(0, height - (lines.size()*lineHeight));
            }
        }

        // Every line moves right by the shadow radius.
        translate(((JavaGuiPaint) paint).shadowRadius, 0);

        float xOffset;
        for(String line: lines) {
            xOffset = 0;
            if(hAlign != Paint.Align.LEFT) {
                if(hAlign == Paint.Align.CENTER) {
                    // Width 200, line width 80 and padding 3 give 100 - 40 - 1.5 = 58.5; both
                    // halves use integer division.
                    xOffset = width / 2 - fm.stringWidth(line)/2 - (padding / 2f);
                } else if(hAlign == Paint.Align.RIGHT) {
                    // Same numbers right-aligned give 200 - 80 - 3 = 117.
                    xOffset = width - fm.stringWidth(line) - padding;
                }
                translate(xOffset, 0);
            }

            // Outlines are built at the current origin, with the baseline at y 0 of the translated
            // graphics.
            GlyphVector glyphVector = font.createGlyphVector(frc, line);
            Shape shape = getTextOutline(glyphVector.getOutline());
            // Rotation in degrees about each line's own origin; the bounds and background are not
            // rotated.
            if(rotation != 0.0) {
                AffineTransform tx = new AffineTransform();
                tx.rotate(Math.toRadians(rotation));
                drawTextShape(tx.createTransformedShape(shape), paint);
            } else {
                drawTextShape(shape, paint);
            }
            // Undoes the horizontal offset and moves down one line; for LEFT the offset stays 0.
            translate(-xOffset, lineHeight);
        }
        restore();
    }

    /**
     * Returns the outline unchanged.
     */
    private Shape getTextOutline(Shape outline) {
        return outline;
    }

    @Override
    public void drawTextOnPath(String text, Path path, Paint paint) {
        // Defaults to no background and a 45-degree limit on segment slope.
        drawTextOnPath(text, path, paint, null, 45.0f);
    }

    @Override
    public void drawTextOnPath(String text, Path path, Paint paint, Paint backgroundPaint, float textMaxAngle) {
        prepareForTextRendering(paint);

        Graphics2D g = getGraphics();
        Font font = ((JavaGuiPaint)paint).getFont();
        FontRenderContext frc = g.getFontRenderContext();
        final GlyphVector glyphVector = font.createGlyphVector(frc, text);
        final GeneralPath textPath = new GeneralPath();
        AffineTransform t = new AffineTransform();
        final float[] seg = new float[6];
        float curX = 0f, curY = 0f;
        float movX = 0f, movY = 0f;
        int curChar = 0, len;
        // next is the distance still to run along the current segment before the next glyph's
        // centre; the 0.5 multiplier turns advances into half-widths so glyphs are spaced centre
        // to centre.
        float next = 0, nextAdvance = 0, advanceMultiplier = 0.5f;
        final Rectangle2D bounds = glyphVector.getVisualBounds();
        final double textHeight = bounds.getHeight();
        double textWidth = bounds.getWidth();

        len = glyphVector.getNumGlyphs();

        Paint.Align align = ((JavaGuiPaint)paint).textAlign;
        // For CENTER and RIGHT the path is cut to where the text sits, e.g. path length 300 and
        // text width 100 give 100..200 centred or 200..300 right-aligned; LEFT keeps the whole
        // path.
        if(align == Paint.Align.CENTER || align == Paint.Align.RIGHT) {
            float start, end;
            float pathLen = path.getLength();
            if(align == Paint.Align.CENTER) {
                start = (float) (pathLen / 2f - (textWidth / 2f));
                end = start + (float)textWidth;
            } else {
                start = (float)(pathLen - textWidth);
                end = pathLen;
            }
            Path newPath = GraphicsFactory.createPath();
            path.getSegment(start, end, newPath, true);
            path = newPath;
        }

        // Flattening with flatness 1 turns curves into straight segments, so only MOVETO, LINETO
        // and CLOSE reach the switch.
        final PathIterator it = new FlatteningPathIterator(((JavaGuiPath)path).path.getPathIterator(null), 1);
        // Stops when glyphs or path run out; glyphs beyond the path's end are dropped.
        while (curChar < len && !it.isDone()) {
            switch (it.currentSegment(seg)) {
                case PathIterator.SEG_MOVETO:
                    // Each subpath starts half the current glyph's advance in, so its centre sits
                    // that far along.
                    textPath.moveTo(curX = movX = seg[0], curY = movY = seg[1]);
                    next = nextAdvance =
                            glyphVector.getGlyphMetrics(curChar).getAdvance() * advanceMultiplier;
                    break;
                // CLOSE is handled as a line back to the subpath's starting point.
                case PathIterator.SEG_CLOSE:
                    seg[0] = movX;
                    seg[1] = movY;
                    //fall through
                case PathIterator.SEG_LINETO:
                    float dx = seg[0] - curX;
                    float dy = seg[1] - curY;
                    float angle = (float)Math.atan2(dy, dx);
                    // A segment steeper than the limit ends the call with nothing drawn,
                    // background included, e.g. with 45 a segment heading straight down (90) or
                    // right to left (180) aborts.
                    if(Math.abs(Math.toDegrees(angle)) > textMaxAngle) {
                        return;
                    }
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    // Places every glyph whose centre falls inside this segment; r scales dx and
                    // dy into a unit direction.
                    if (distance >= next) {
                        float r = 1f / distance;
                        while (curChar < len && distance >= next) {
                            final Shape glyph = glyphVector.getGlyphOutline(curChar);
                            final Point2D p = glyphVector.getGlyphPosition(curChar);
                            final float advance = nextAdvance;
                            nextAdvance = curChar < len - 1
                                    ? glyphVector.getGlyphMetrics(curChar + 1).getAdvance() * advanceMultiplier : 0f;
                            // Moves to the point next along the segment, turns to the segment's
                            // angle, then shifts back by the glyph's own x position and
                            // half-advance so its centre lands on the point, and down by half the
                            // text height so the glyphs straddle the path.
                            t.setToTranslation(curX + next * dx * r, curY + next * dy * r);
                            t.rotate(angle);
                            t.translate(-p.getX() - advance, (int)(textHeight / 2));
                            textPath.append(t.createTransformedShape(glyph), false);
                            // Steps by half this glyph plus half the next, e.g. advances 10 and 8
                            // move next on by 5 + 4 = 9.
                            next += advance + nextAdvance;
                            curChar++;
                        }
                    }
                    // The remainder carries to the following segment, e.g. next 15 on a 12-long
                    // segment leaves 3.
                    next -= distance;
                    curX = seg[0];
                    curY = seg[1];
                    break;
            }
            it.next();
        }

        // The background follows the possibly cut path, drawn under the text with its own paint
        // style.
        if(backgroundPaint != null) {
            drawPath(path, backgroundPaint);
        }
        drawTextShape(textPath, paint);
    }

    /**
     * @see Canvas#getClipBounds(Rect)
     */
    @Override
    public boolean getClipBounds(Rect rect) {
        // Java2D returns null when no clip is set, so false means unclipped; otherwise x, y, width
        // and height become edges.
        Rectangle clip = getGraphics().getClipBounds();
        if(clip == null)
            return false;

        rect.set(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);
        return true;
    }

    @Override
    public void getTextBounds(String text, Rect bounds, Paint paint) {
        // Null or empty text gives an all-zero rectangle.
        if(text == null || text.isEmpty()) {
            bounds.set(0, 0, 0, 0);
            return;
        }
        Font font = ((JavaGuiPaint)paint).getFont();
        // Bounds are relative to the baseline origin, so the top is usually negative; values are
        // truncated to ints.
        Rectangle2D r2d = getGraphics().getFontMetrics(font).getStringBounds(text,
                getGraphics());

        bounds.set((int)r2d.getMinX(), (int)r2d.getMinY(),
                    (int)r2d.getMaxX(), (int)r2d.getMaxY());
    }

    @Override
    public int getTextHeight(String text, int width, Paint paint) {
        Font font = ((JavaGuiPaint)paint).getFont();
        FontMetrics fm = getGraphics().getFontMetrics(font);
        int lineHeight = fm.getHeight();
        // Lines counted by newline only; String.split drops trailing empty pieces, so "a\nb" and
        // "a\nb\n" both give two lines, e.g. 30 with a 15-pixel line height, and empty text still
        // gives one line.
        return text.split("\n").length * lineHeight;
    }

    /**
     * @return The height of the bitmap associated with this Canvas.
     *      If there is no bitmap associated with this Canvas, returns 0.
     * @see Canvas#getHeight()
     */
    @Override
    public int getHeight() {
        return null != bitmap ? bitmap.getHeight() : 0;
    }

    /**
     * @return The width of the bitmap associated with this Canvas.
     *      If there is no bitmap associated with this Canvas, returns 0.
     * @see Canvas#getWidth()
     */
    @Override
    public int getWidth() {
        return null != bitmap ? bitmap.getWidth() : 0;
    }

    /**
     * @see Canvas#measureText(String, Paint)
     */
    @Override
    public float measureText(String text, Paint paint) {
        if(text == null || text.isEmpty())
            return 0;
        Font font = ((JavaGuiPaint)paint).getFont();
        return getGraphics().getFontMetrics(font).stringWidth(text);
    }

    @Override
    public void restore() {
        // On an empty stack this does nothing; otherwise the top copy is disposed and drawing
        // returns to the next copy or the bitmap's graphics.
        if(!graphicsStack.isEmpty())
            graphicsStack.pop().dispose();
    }

    @Override
    public void rotate(float degrees) {
        // Rotates only the current graphics, so a restore undoes it when save came first.
        getGraphics().rotate(Math.toRadians((double)degrees));
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        getGraphics().rotate(Math.toRadians((double)degrees), px, py);
    }

    @Override
    public void save() {
        // create copies transform, clip, paint and hints, and the copy still draws into the same
        // image.
        graphicsStack.push((Graphics2D)getGraphics().create());
    }

    /**
     * Sets the bitmap to be drawn upon.
     *
     * @param bitmap The bitmap to be drawn upon.
     * @see Canvas#setBitmap(Bitmap)
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        // Anything other than JavaNoGuiBitmap throws ClassCastException; the save stack is left as
        // is, so copies pushed earlier keep drawing on the previous bitmap until restored.
        this.bitmap = (JavaNoGuiBitmap)bitmap;
    }

    /**
     * Gets the bitmap currently being drawn on.
     *
     * @return The bitmap currently being drawn on.
     */
    public JavaNoGuiBitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    public void translate(float dx, float dy) {
        getGraphics().translate(dx, dy);
    }

    private Graphics2D getGraphics() {
        // With an empty stack and no bitmap this throws NullPointerException.
        return !graphicsStack.isEmpty() ? graphicsStack.peek() : bitmap.getGraphics();
    }

    /**
     * Apply paint attributes and draws the specified shape using
     * the Graphics2D object contained within the bitmap associated
     * with this Canvas.
     */
    private void drawShape(Shape shape, Paint paint)
    {
        Graphics2D g = getGraphics();
        applyPaint(g, paint, shape);

        // FILL_AND_STROKE fills then strokes over the fill; a style matching none of the three
        // draws nothing.
        Paint.Style style = ((JavaGuiPaint)paint).style;
        if(style == Paint.Style.FILL || style == Paint.Style.FILL_AND_STROKE)
            g.fill(shape);
        if(style == Paint.Style.STROKE || style == Paint.Style.FILL_AND_STROKE)
            g.draw(shape);
    }

    private void applyPaint(Graphics2D g, Paint paint, Shape shape) {
        if(paint == null)
            return;

        JavaGuiPaint jgPaint = (JavaGuiPaint)paint;
        // RGB comes from the packed colour and alpha from its own field, e.g. 0x3366CC gives
        // (0x33,0x66,0xCC); Java2D rejects an alpha outside 0..255 with IllegalArgumentException.
        g.setColor(new java.awt.Color(
                                (jgPaint.color & 0x00FF0000) >> 16,
                                (jgPaint.color & 0x0000FF00) >> 8,
                                (jgPaint.color & 0x000000FF),
                                jgPaint.alpha
                            ));
        float strokeWidth = jgPaint.strokeWidth;
        // Square cap and miter join are used when the paint's value matches none of the cases.
        int cap = BasicStroke.CAP_SQUARE;
        if(jgPaint.strokeCap == Paint.Cap.BUTT)
            cap = BasicStroke.CAP_BUTT;
        else if(jgPaint.strokeCap == Paint.Cap.ROUND)
            cap = BasicStroke.CAP_ROUND;
        else if(jgPaint.strokeCap == Paint.Cap.SQUARE)
            cap = BasicStroke.CAP_SQUARE;

        int join = BasicStroke.JOIN_MITER;
        if(jgPaint.strokeJoin == Paint.Join.MITER)
            join = BasicStroke.JOIN_MITER;
        else if(jgPaint.strokeJoin == Paint.Join.BEVEL)
            join = BasicStroke.JOIN_BEVEL;
        else if(jgPaint.strokeJoin == Paint.Join.ROUND)
            join = BasicStroke.JOIN_ROUND;
        // Miter limit 10; BasicStroke treats a null dash pattern as a solid line.
        g.setStroke(new BasicStroke(strokeWidth, cap, join, 10f,
                                    jgPaint.dashPattern, jgPaint.dashPhase));
        // Hints are set on every call and stay on the graphics for later draws.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                jgPaint.antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON :
                        RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                jgPaint.antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
                        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                jgPaint.filterBitmap ? RenderingHints.VALUE_INTERPOLATION_BILINEAR :
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_DITHERING,
                jgPaint.dither ? RenderingHints.VALUE_DITHER_ENABLE :
                        RenderingHints.VALUE_DITHER_DISABLE);

        // Textures apply only when a shape is given and replace the colour set above as the paint.
        if(shape != null && jgPaint.textureImg != null) {
            BufferedImage bImg = jgPaint.textureImg;
            int width = bImg.getWidth(), height = bImg.getHeight();
            // For a translucent paint the texture is copied once into an ARGB image at alpha/255
            // opacity, so the tiles carry the paint's transparency.
            if(jgPaint.alpha != 255) {
                bImg = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D textureGraphics = bImg.createGraphics();
                textureGraphics.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, paint.getAlpha()/255f));
                textureGraphics.drawImage(jgPaint.textureImg, 0, 0, null);
            }
            Rectangle2D rect = shape.getBounds2D();
            // The anchor is offset by the shape's position modulo the tile size, e.g. x 70 with a
            // 32-wide tile gives 6, so a tile corner lands on the shape's top-left corner.
            float x = (float) rect.getX()%width, y = (float) rect.getY()%height;
            TexturePaint tp = new TexturePaint(bImg, new Rectangle2D.Float(x, y, width, height));
            g.setPaint(tp);
        }
    }

    /**
     * Sets the font and forces fractional metrics, text antialiasing and pure stroke control on
     * the current graphics; these settings stay for later draws.
     */
    private void prepareForTextRendering(Paint paint) {
        Graphics2D g = getGraphics();
        g.setFont(((JavaGuiPaint) paint).getFont());
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Temporarily changes the caller's paint: antialiasing is forced on, and with a shadow the
     * outline is first stroked in the shadow colour with round caps and joins at a width equal to
     * the radius, spreading half the radius outside the glyph edges; colour, stroke width, cap and
     * join are then put back, the text is filled, and style and antialiasing are restored.
     */
    private void drawTextShape(Shape textPath, Paint paint) {
        final Paint.Style style = ((JavaGuiPaint) paint).style;
        final boolean antialias = ((JavaGuiPaint) paint).antiAlias;
        paint.setAntiAlias(true);
        if (((JavaGuiPaint) paint).shadowRadius > 0) {
            final int color = ((JavaGuiPaint)paint).color;
            final float strokeWidth = ((JavaGuiPaint)paint).strokeWidth;
            final Paint.Cap cap = ((JavaGuiPaint)paint).strokeCap;
            final Paint.Join join = ((JavaGuiPaint)paint).strokeJoin;
            paint.setColor(((JavaGuiPaint) paint).shadowColor);
            paint.setStrokeWidth(((JavaGuiPaint) paint).shadowRadius);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            drawShape(textPath, paint);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(cap);
            paint.setStrokeJoin(join);
        }
        paint.setStyle(Paint.Style.FILL);
        drawShape(textPath, paint);
        paint.setStyle(style);
        paint.setAntiAlias(antialias);
    }
}
