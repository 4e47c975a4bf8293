/*
 * Renders the Canvas drawing interface onto a JavaGuiBitmap's image through Java2D. Every drawing
 * call gets its Graphics2D from getGraphics, which returns the top of a stack of graphics copies
 * pushed by save and popped by restore, or the bitmap's own graphics when the stack is empty;
 * transforms and clips therefore land on whichever is current. Shape-based calls go through
 * drawShape, where applyPaint turns a JavaGuiPaint's color, alpha, stroke, hints and texture into
 * Graphics2D state before filling and/or stroking. Text is turned into glyph outlines and drawn by
 * drawTextShape, which can stroke a shadow underneath. A bitmap must be set before any call that
 * reaches getGraphics with an empty stack.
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

public class JavaGuiCanvas implements Canvas {

    /**
     * Drawing target; while null, getWidth and getHeight return 0 and clear does nothing.
     */
    private JavaGuiBitmap bitmap;
    /**
     * Scratch path shared by drawLine and both drawRect overloads; each resets it, so its contents
     * only last until the next such call.
     */
    private JavaGuiPath reusablePath = (JavaGuiPath) GraphicsFactory.createPath();
    /**
     * Scratch rectangles used by drawBitmap and the float clipRect; callers overwrite them on
     * every use.
     */
    private Rect reusableRect = GraphicsFactory.createRect();
    private RectF reusableRectF = GraphicsFactory.createRectF();
    /**
     * Stack of graphics copies made by save; the top entry is the graphics all drawing uses.
     */
    private Stack<Graphics2D> graphicsStack = new Stack<>();

    @Override
    public boolean clipPath(Path path) {
        // Graphics2D.clip intersects the existing clip with the path, so clips only narrow;
        // restore discards a clip made after the matching save.
        getGraphics().clip(((JavaGuiPath) path).path);
        return true;
    }

    @Override
    public boolean clipRect(RectF rect) {
        // Coordinates are truncated to int, e.g. left 10.7 and width 5.9 give a clip starting at
        // 10 with width 5.
        getGraphics().clipRect((int) rect.left(), (int) rect.top(), (int) rect.width(), (int) rect.height());
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        // Packs the four edges into the scratch RectF and reuses the RectF overload.
        reusableRectF.set(left, top, right, bottom);
        return clipRect(reusableRectF);
    }

    @Override
    public void clear() {
        if (bitmap != null) {
            bitmap.clearBufferedImage();
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect srcRect, Rect dstRect, Paint paint) {
        // Wraps the integer destination in a new JavaGuiRectF so one overload does the drawing.
        drawBitmap(bitmap, srcRect, new JavaGuiRectF(dstRect), paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect srcRect, RectF dstRect, Paint paint) {

        // A null source means the whole bitmap.
        if (srcRect == null) {
            srcRect = reusableRect;
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        // A null destination draws at the origin at source size, so a 40x20 source lands at 0,0 to
        // 40,20.
        if (dstRect == null) {
            dstRect = reusableRectF;
            dstRect.set(0, 0, srcRect.width(), srcRect.height());
        }

        JavaGuiPaint jgPaint = (JavaGuiPaint) paint;
        // A paint may carry its own Graphics2D (the matrix overload lends one); otherwise the
        // canvas's current graphics is used.
        Graphics2D g = jgPaint == null ? null : jgPaint.getGraphics();

        if (g == null) {
            g = getGraphics();
        }

        // Passing a null shape skips texture setup, so only color, stroke and hints are applied.
        applyPaint(g, paint, null);

        // The composite is saved here and put back after drawing so the translucency below does
        // not carry into later draws.
        java.awt.Composite comp = g.getComposite();
        // Alpha 128 gives an opacity of 128/255, about 0.5; fully opaque paints keep the existing
        // composite.
        if (paint != null && paint.getAlpha() != 0xff) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, paint.getAlpha() / 255f));
        }


        // This drawImage takes corner coordinates, not sizes, and scales the source rectangle into
        // the destination; destination edges are truncated to int.
        g.drawImage(((JavaGuiBitmap) bitmap).getBufferedImage(),
                (int) dstRect.left(), (int) dstRect.top(), (int) dstRect.right(), (int) dstRect.bottom(),
                srcRect.left(), srcRect.top(), srcRect.right(), srcRect.bottom(),
                null);

        g.setComposite(comp);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // Draws the whole bitmap at natural size, e.g. 64x32 at (10,5) gives a destination of 10,5
        // to 74,37.
        reusableRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        reusableRectF.set(left, top, left+reusableRect.width(), top+reusableRect.height());
        drawBitmap(bitmap, reusableRect, reusableRectF, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        // Without an AffineTransform the matrix is baked into the bitmap, which is then drawn at
        // the origin; with one, a copy of the current graphics gets the transform and is lent to
        // the paint for the call.
        JavaGuiMatrix jgMatrix = (JavaGuiMatrix) matrix;
        java.awt.geom.AffineTransform aTransform = jgMatrix.getAffineTransform();
        if (aTransform == null) {
            ((JavaGuiBitmap) bitmap).applyTransformationMatrix(matrix);
            drawBitmap(bitmap, 0, 0, paint);
        } else {
            Graphics2D g = (Graphics2D) getGraphics().create();
            // setTransform replaces rather than concatenates, so the canvas's own translate and
            // rotate are not in effect for this draw.
            g.setTransform(aTransform);
            // The paint's previous graphics is put back afterwards so later uses of the paint draw
            // through their own graphics again.
            Graphics2D oldG = ((JavaGuiPaint) paint).getGraphics();
            ((JavaGuiPaint) paint).setGraphics(g);
            drawBitmap(bitmap, 0, 0, paint);
            ((JavaGuiPaint) paint).setGraphics(oldG);
        }
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        // The ellipse is bounded by a square of side 2r around the centre, e.g. centre (50,40) and
        // radius 10 give a box at 40,30 of size 20x20.
        Ellipse2D.Float circle = new Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2);
        drawShape(circle, paint);
    }

    private java.awt.Color [] convertColorArr(int [] colors) {
        // Splits each packed ARGB int into channels with the Color helpers; the output has one
        // java.awt.Color per input, in the same order.
        java.awt.Color [] jColors = new java.awt.Color[colors.length];
                // convert colors into usable format
        for (int i = 0; i < colors.length; ++i) {
            jColors[i] = new java.awt.Color(Color.red(colors[i]), Color.green(colors[i]),
                    Color.blue(colors[i]), Color.alpha(colors[i]));
        }
        return jColors;
    }

    @Override
    public void drawLinearGradient(Path path, float gradX1, float gradY1,
                                   float gradX2, float gradY2, float [] dist,
                                   int [] colors)
    {
        // REFLECT mirrors the gradient back and forth beyond its endpoints; LinearGradientPaint
        // needs dist and colors of equal length with fractions increasing within 0 to 1, or it
        // throws IllegalArgumentException.
        LinearGradientPaint paint = new LinearGradientPaint(gradX1, gradY1,
                gradX2, gradY2, dist, convertColorArr(colors), MultipleGradientPaint.CycleMethod.REFLECT);

        // The gradient is set on the current graphics and stays there until a later setColor or
        // setPaint replaces it.
        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(((JavaGuiPath) path).path);

    }

    @Override
    public void drawRadialGradient(Path path, float centX, float centY, float radius, float [] dist,
                                   int [] colors)
    {
        // This constructor uses the default no-cycle mode, so points beyond the radius take the
        // last color.
        RadialGradientPaint paint = new RadialGradientPaint(
                new Point2D.Float(centX, centY), radius, dist, convertColorArr(colors));

        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(((JavaGuiPath) path).path);
    }

    @Override
    public void drawRadialGradient(RectF rect, float [] dist,
                                   int [] colors)
    {
        // Centre is the rectangle's midpoint and radius half its larger side, e.g. a 100x40 rect
        // at the origin gives centre (50,20) and radius 50; the inscribed ellipse is then filled.
        Point2D.Float cent = new Point2D.Float(rect.width()/2+rect.left(),
                rect.height()/2+rect.top());
        RadialGradientPaint paint = new RadialGradientPaint(
                cent, rect.width()>rect.height()?rect.width()/2:rect.height()/2, dist,
                convertColorArr(colors));

        Ellipse2D.Float circle = new Ellipse2D.Float(rect.left(), rect.top(),
                rect.width(), rect.height());
        Graphics2D g = getGraphics();
        g.setPaint(paint);
        g.fill(circle);
    }

    

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        // A line is a two-point path in the scratch path, drawn with the paint's style and stroke.
        reusablePath.reset();
        reusablePath.moveTo(startX, startY);
        reusablePath.lineTo(stopX, stopY);
        drawPath(reusablePath, paint);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        drawShape(((JavaGuiPath) path).path, paint);
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        // Points of width up to 1 are written straight into the image pixel, bypassing transform,
        // clip and composite; alpha 0x80 with color 0x123456 stores 0x80123456.
        if (paint.getStrokeWidth() <= 1) {
            getGraphics();
            JavaGuiPaint jgPaint = (JavaGuiPaint) paint;
            getBitmap().getBufferedImage().setRGB((int) x, (int) y, (jgPaint.alpha & 0xFF) << 24 | jgPaint.color & 0xFFFFFF);
        } else {
            // Wider points become a zero-length line, so the stroke's cap gives the dot its shape.
            drawLine(x, y, x, y, paint);
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        reusablePath.reset();
        // An odd integer stroke width pulls the right and bottom edges in by one, e.g. width 1 on
        // 0,0,10,10 traces to 9,9; width 1.5 truncates to 1 and counts as odd, width 2 keeps the
        // edges.
        if ((int) paint.getStrokeWidth() % 2 == 1) {
            right -= 1;
            bottom -= 1;
        }
        // Traces top-left, bottom-left, bottom-right, top-right, then closes.
        reusablePath.moveTo(left, top);
        reusablePath.lineTo(left, bottom);
        reusablePath.lineTo(right, bottom);
        reusablePath.lineTo(right, top);
        reusablePath.close();
        drawPath(reusablePath, paint);
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        // This overload uses the rectangle's edges as given, with no stroke-width adjustment.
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
        Graphics2D g = this.getGraphics();
        // Color and hints come from the paint; drawString places the baseline start at x,y under
        // the current transform.
        applyPaint(g, paint, null);
        Font font = ((JavaGuiPaint) paint).getFont();

        g.setFont(font);

        g.drawString(text, x, y);
    }

    @Override
    public void drawText(String text, RectF bounds, Paint.Align hAlign, Paint.Align vAlign, Paint paint, double rotation) {
        drawText(text, bounds, hAlign, vAlign, paint, null, rotation);
    }

    @Override
    public void drawText(String text, RectF bounds, Paint.Align hAlign, Paint.Align vAlign, Paint paint, Paint bgPaint, double rotation) {
        // Sets the font and text hints first so the metrics read below reflect fractional metrics.
        prepareForTextRendering(paint);
        Graphics2D g = this.getGraphics();
        Font font = ((JavaGuiPaint) paint).getFont();
        FontMetrics fm = g.getFontMetrics(font);
        FontRenderContext frc = g.getFontRenderContext();
        int width = (int) bounds.width();
        // String.split drops trailing empty strings, so trailing newlines add no lines.
        List<String> lines = Arrays.asList(text.split("\\n"));
        int lineHeight = fm.getHeight();

        // Everything from here runs on a copy of the graphics; restore at the end undoes all the
        // translations below.
        save();

        // The background is drawn before any translation, in the bounds' own coordinates.
        if (bgPaint != null)
            drawRect(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), bgPaint);

        float padding = 3f;

        // Moves to the left edge (plus 3 padding only when both left and top are nonzero) and down
        // to the first baseline; bounds at (20,10) with ascent 12 and descent 4 give a translation
        // of 23 by 24.
        translate(bounds.left() + ((bounds.left() != 0 && bounds.top() != 0) ? padding : 0),
                bounds.top() + fm.getAscent() + fm.getDescent() / 2); //Baseline
        // Bounds height 100, descent 4 and 3 lines of 16 give an available height of 96; CENTER
        // shifts by 48 - 24 = 24 and BOTTOM by 96 - 48 = 48.
        if (vAlign != Paint.Align.TOP) {
            final float height = bounds.height() - fm.getDescent();
            if (vAlign == Paint.Align.CENTER) {
                translate(0, height / 2 - ((lines.size()) * lineHeight) / 2);
            } else if (vAlign == Paint.Align.BOTTOM) {
                translate(0, height - ((lines.size()) * lineHeight));
            }
        }

        // Every line is shifted right once by the shadow radius, before the loop starts.
        translate(((JavaGuiPaint)paint).shadowRadius, 0);
        for (String line : lines) {
            float xOffset = 0;
            if (hAlign != Paint.Align.LEFT) {
                if (hAlign == Paint.Align.CENTER) {
                    // Uses integer halves, e.g. width 101 and line width 40 give 50 - 20 - 1.5 =
                    // 28.5; RIGHT gives 101 - 40 - 3 = 58.
                    xOffset = (float) (width / 2 - fm.stringWidth(line) / 2) - padding / 2;
                } else if (hAlign == Paint.Align.RIGHT) {
                    xOffset = width - fm.stringWidth(line) - padding;
                }
                // The offset is undone at the end of the iteration together with the step down to
                // the next line.
                translate(xOffset, 0);
            }

            // The glyph outline is built at the origin; the accumulated translations place it on
            // the line.
            GlyphVector glyphVector = font.createGlyphVector(frc, line);

            Shape shape = getTextOutline(glyphVector.getOutline());

            // Rotation is in degrees about the line's baseline start and is applied to the shape,
            // not the graphics, so it does not build up across lines.
            if (rotation != 0.0) {
                AffineTransform tx = new AffineTransform();
                tx.rotate(Math.toRadians(rotation));

                drawTextShape(tx.createTransformedShape(shape), paint);
            } else {
                drawTextShape(shape, paint);
            }

            // Undoes this line's horizontal offset and moves down one line height.
            translate(-xOffset, lineHeight);
        }
        restore();
    }

    // Hook for adjusting the text outline; currently returns it unchanged.
    private Shape getTextOutline(Shape outline) {
        return outline;
    }

    @Override
    public void drawTextOnPath(String text, Path path, Paint paint) {
        // Defaults to no background and a 45-degree limit on segment steepness.
        drawTextOnPath(text, path, paint, null, 45);
    }

    @Override
    public void drawTextOnPath(String text, Path path, Paint paint, Paint backgroundPaint, float textMaxAngle) {
        prepareForTextRendering(paint);
        Graphics2D g = this.getGraphics();
        Font font = ((JavaGuiPaint) paint).getFont();
        FontRenderContext frc = g.getFontRenderContext();
        GlyphVector glyphVector = font.createGlyphVector(frc, text);

        GeneralPath textPath = new GeneralPath();

        // The translation to apply to each glyph
        AffineTransform t = new AffineTransform();

        // Segment of the flattened path
        float[] seg = new float[6];

        float curX = 0, curY = 0; // current point on the path
        float movX = 0, movY = 0; // start of the current subpath
        int currentChar = 0;
        int len = glyphVector.getNumGlyphs();
        float next = 0, nextAdvance = 0; // distance along the current segment to the next glyph
        // Glyphs are placed by their centres: the gap between centres is half of this advance plus
        // half of the next, e.g. advances 10 and 6 put the first centre at 5 and the second at 5 +
        // 5 + 3 = 13.
        float advanceMultiplier = 0.5f;
        Rectangle2D bounds = glyphVector.getVisualBounds();
        double textHeight = bounds.getHeight(), textWidth = bounds.getWidth();

        Paint.Align align = ((JavaGuiPaint) paint).textAlign;
        // CENTER or RIGHT trims the path to a stretch one text-width long, e.g. path length 200
        // and text 60 keep 70 to 130 for CENTER and 140 to 200 for RIGHT; LEFT keeps the whole
        // path.
        if (align == Paint.Align.CENTER || align == Paint.Align.RIGHT) {
            final float pathLen = path.getLength();
            float start, end;

            if (align == Paint.Align.CENTER) {
                start = (float) (pathLen / 2 - textWidth / 2f);
                end = start + (float) textWidth;
            } else {
                start = (float) (pathLen - textWidth);
                end = pathLen;
            }
            Path newPath = GraphicsFactory.createPath();
            path.getSegment(start, end, newPath, true);
            path = newPath;
        }

        // With flatness 1, curves become line segments, so the switch only sees MOVETO, LINETO and
        // CLOSE.
        PathIterator it = new FlatteningPathIterator(
                ((JavaGuiPath) path).path.getPathIterator(null), 1); // Ensure path is flattened

        // Stops when the glyphs or the path run out; glyphs left over when the path ends are not
        // placed.
        while (currentChar < len && !it.isDone()) {
            switch (it.currentSegment(seg)) {
                case PathIterator.SEG_MOVETO:
                    curX = movX = seg[0];
                    curY = movY = seg[1];
                    textPath.moveTo(movX, movY);
                    // Each new subpath restarts the spacing at half the current glyph's advance.
                    next = nextAdvance =
                            glyphVector.getGlyphMetrics(currentChar).getAdvance() * advanceMultiplier;

                    break;

                case PathIterator.SEG_CLOSE:
                    // As using flattened path, adjust for SEG_CLOSE by mimicking shape segment with
                    // a SEG_LINETO back to the start of the subpath
                    seg[0] = movX;
                    seg[1] = movY;
                    // Fall through by design
                case PathIterator.SEG_LINETO:
                    final float dx = seg[0] - curX;
                    final float dy = seg[1] - curY;
                    final float angle = (float) java.lang.Math.atan2(dy, dx);

                    // atan2 returns -180 to 180 degrees, so a steep or leftward segment ends the
                    // whole call before anything, background included, is drawn.
                    if (Math.abs(Math.toDegrees(angle)) > textMaxAngle) { // Angle too steep
                        return;
                    }

                    final float distance = (float) java.lang.Math.sqrt(dx * dx + dy * dy);

                    if (distance >= next) {
                        // r turns dx and dy into a unit direction when scaled.
                        float r = 1f / distance;
                        float advance;
                        // A long segment can take several glyphs; the loop places them until the
                        // next centre falls beyond the segment's end.
                        while (currentChar < len && (distance >= next)) {
                            Shape glyph = glyphVector.getGlyphOutline(currentChar);
                            Point2D p = glyphVector.getGlyphPosition(currentChar);

                            advance = nextAdvance;
                            nextAdvance = currentChar < len - 1 ?
                                    glyphVector.getGlyphMetrics(currentChar + 1).getAdvance() * advanceMultiplier : 0f;

                            // Moves to the point `next` along the segment, turns to the segment's
                            // angle, then shifts the glyph back by its own x position and half
                            // advance so its centre sits on that point, and down by half the text
                            // height, truncated to int.
                            t.setToTranslation(curX + next * dx * r,
                                    curY + next * dy * r);
                            t.rotate(angle);
                            t.translate(-p.getX() - advance, (int) (textHeight / 2));

                            textPath.append(t.createTransformedShape(glyph), false);
                            // Steps to the next centre by half this advance plus half the next.
                            next += advance + nextAdvance;
                            currentChar++;
                        }
                    }
                    // Carries the remainder into the next segment, e.g. next 13 on a segment of 8
                    // leaves 5 into the following one.
                    next -= distance;

                    curX = seg[0];
                    curY = seg[1];
                    break;
            }
            it.next();
        }

        // The background traces the path that was used, possibly trimmed, and is drawn first so
        // the text lies on top.
        if (backgroundPaint != null)
            drawPath(path, backgroundPaint);
        drawTextShape(textPath, paint);
    }

    @Override
    public boolean getClipBounds(Rect rect) {
        // A null clip means none is set: false is returned and rect is left unchanged; otherwise
        // width and height become right and bottom.
        java.awt.Rectangle clip = getGraphics().getClipBounds();
        if (clip == null) {
            return false;
        }
        rect.set(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);
        return true;
    }

    @Override
    public void getTextBounds(String text, Rect bounds, Paint paint) {
        // Empty or null text reports zero bounds.
        if (text == null || text.isEmpty()) {
            bounds.set(0, 0, 0, 0);
            return;
        }

        java.awt.Font font = ((JavaGuiPaint) paint).getFont();
        java.awt.FontMetrics metrics = getGraphics().getFontMetrics(font);
        // String bounds are relative to the baseline, so the top is negative, about minus the
        // ascent; each edge is truncated toward zero.
        java.awt.geom.Rectangle2D r2d = metrics.getStringBounds(text, getGraphics());

        bounds.set((int) r2d.getMinX(), (int) r2d.getMinY(), (int) r2d.getMaxX(), (int) r2d.getMaxY());
    }

    @Override
    public int getTextHeight(String text, int width, Paint paint) {
        java.awt.Font font = ((JavaGuiPaint) paint).getFont();
        java.awt.FontMetrics fm = getGraphics().getFontMetrics(font);
        int lineHeight = fm.getHeight();
        // Counts only newline-separated lines, e.g. "a\nb" with line height 15 gives 30; an empty
        // string counts as one line.
        int height = lineHeight *  text.split("\n").length;

        return height;
    }

    @Override
    public int getHeight() {
        if (this.bitmap != null) {
            return this.bitmap.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public int getWidth() {
        if (this.bitmap != null) {
            return this.bitmap.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public float measureText(String text, Paint paint) {
        // Returns the whole-pixel width from stringWidth, as a float.
        if (text == null || text.isEmpty()) {
            return 0f;
        }
        java.awt.Font font = ((JavaGuiPaint) paint).getFont();
        java.awt.FontMetrics fm = getGraphics().getFontMetrics(font);
        return fm.stringWidth(text);
    }

    @Override
    public void restore() {
        // restore on an empty stack does nothing; otherwise the top copy is disposed, discarding
        // transforms and clips made since its save.
        if (!graphicsStack.isEmpty()) {
            graphicsStack.pop().dispose();
        }
    }

    @Override
    public void rotate(float degrees) {
        // Rotates about the current origin; degrees are converted to radians.
        getGraphics().rotate(Math.toRadians(degrees));
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        getGraphics().rotate(Math.toRadians(degrees), px, py);
    }

    @Override
    public void save() {
        // The pushed copy starts with the current transform, clip, paint and hints; nested saves
        // copy the current top.
        graphicsStack.push((Graphics2D) getGraphics().create());
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Copies already on the stack still draw into the image of the earlier bitmap.
        this.bitmap = (JavaGuiBitmap) bitmap;

    }

    public JavaGuiBitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    public void translate(float dx, float dy) {
        getGraphics().translate(dx, dy);
    }

    /**
     * Drawing state set while the stack is empty goes to whatever bitmap.getGraphics returns.
     */
    private Graphics2D getGraphics() {
        //Return graphics from stack, or the bitmap, if stack is empty
        return !graphicsStack.isEmpty() ? graphicsStack.peek() : bitmap.getGraphics();
    }

    private void drawShape(Shape shape, Paint paint) {
        Graphics2D g = getGraphics();
        applyPaint(g, paint, shape);

        // FILL fills, STROKE outlines, FILL_AND_STROKE does both with fill first; any other style
        // draws nothing.
        Paint.Style style = ((JavaGuiPaint) paint).style;

        if (style == Paint.Style.FILL || style == Paint.Style.FILL_AND_STROKE) {
            g.fill(shape);
        }
        if (style == Paint.Style.STROKE || style == Paint.Style.FILL_AND_STROKE) {
            g.draw(shape);
        }
    }

    private void applyPaint(Graphics2D g, Paint paint, Shape shape) {
        if (paint == null) {
            return;
        }
        JavaGuiPaint jgPaint = (JavaGuiPaint) paint;
        // Alpha above 255 is clamped and written back into the paint.
        if (jgPaint.alpha > 0xff) {
            jgPaint.alpha = 0xff;
        }

        try {
            // The low 24 bits of color give RGB and the separate alpha field gives opacity, e.g.
            // 0xFF3366 becomes 255, 51, 102.
            g.setColor(new java.awt.Color((jgPaint.color & 0xff0000) >> 16, (jgPaint.color & 0xff00) >> 8,
                    (jgPaint.color & 0xff), jgPaint.alpha));
        }
        catch (Exception e) { System.out.println(); }


        g.setColor(new java.awt.Color((jgPaint.color & 0xff0000) >> 16, (jgPaint.color & 0xff00) >> 8,
                (jgPaint.color & 0xff), jgPaint.alpha));

        float strokeWidth = ((JavaGuiPaint) paint).strokeWidth;

        // Cap defaults to square and join to miter; the miter limit is 10.
        int cap = BasicStroke.CAP_SQUARE;
        if (jgPaint.strokeCap == Paint.Cap.BUTT) {
            cap = BasicStroke.CAP_BUTT;
        } else if (jgPaint.strokeCap == Paint.Cap.ROUND) {
            cap = BasicStroke.CAP_ROUND;
        } else if (jgPaint.strokeCap == Paint.Cap.SQUARE) {
            cap = BasicStroke.CAP_SQUARE;
        }
        int join = BasicStroke.JOIN_MITER;
        if (jgPaint.strokeJoin == Paint.Join.MITER) {
            join = BasicStroke.JOIN_MITER;
        } else if (jgPaint.strokeJoin == Paint.Join.BEVEL) {
            join = BasicStroke.JOIN_BEVEL;
        } else if (jgPaint.strokeJoin == Paint.Join.ROUND) {
            join = BasicStroke.JOIN_ROUND;
        }

        // The paint's dash pattern and phase become part of the stroke, so later draw calls
        // through this graphics use the same dashing.
        g.setStroke(new BasicStroke(strokeWidth, cap, join, 10f, jgPaint.dashPattern, jgPaint.dashPhase));

        // Hints come from the paint's antiAlias, filterBitmap and dither flags and stay on the
        // graphics after this call.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, jgPaint.antiAlias ?
                RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, jgPaint.antiAlias ?
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, jgPaint.filterBitmap ?
                RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, jgPaint.dither ?
                RenderingHints.VALUE_DITHER_ENABLE : RenderingHints.VALUE_DITHER_DISABLE);

        // A texture is applied only for shapes, and setPaint replaces the solid color set above.
        if (shape != null) {
            if (jgPaint.textureImg != null) {
                final BufferedImage bImg;
                int width = jgPaint.textureImg.getWidth();
                int height = jgPaint.textureImg.getHeight();
                // For alpha below 255 the texture is redrawn into a translucent ARGB copy at
                // alpha/255 opacity.
                if (jgPaint.alpha != 255) { //Make texture image transparent (if alpha is != 255)
                    bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D imgG = bImg.createGraphics();
                    imgG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, paint.getAlpha() / 255f));
                    imgG.drawImage(jgPaint.textureImg, 0, 0, null);
                } else {
                    bImg = jgPaint.textureImg;
                }

                Rectangle2D rect = shape.getBounds2D();

                // The tile anchor is the shape's origin modulo the texture size, e.g. a shape at x
                // 130 with a 64-wide texture anchors at 2.
                float x = (float) rect.getX() % width;
                float y = (float) rect.getY() % height;

                TexturePaint tp = new TexturePaint(bImg, new Rectangle2D.Float(x, y, width, height));
                g.setPaint(tp);
            }
        }
    }

    private void prepareForTextRendering(Paint paint) {
        Graphics2D g = this.getGraphics();
        // Font and hints go onto the current graphics and remain part of its state after the text
        // call.
        g.setFont(((JavaGuiPaint) paint).getFont());

        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Proper scaling of outlined strokes.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    private void drawTextShape(Shape textPath, Paint paint) {
        // Paint fields changed below are saved first: color, stroke width, cap and join are
        // restored after the shadow, and style and antialias at the end.
        Paint.Style style = ((JavaGuiPaint) paint).style;
        boolean antialias = ((JavaGuiPaint) paint).antiAlias;

        paint.setAntiAlias(true);

        if (((JavaGuiPaint) paint).shadowRadius > 0) {

            int color = ((JavaGuiPaint) paint).color;
            float strokeWidth = ((JavaGuiPaint) paint).strokeWidth;
            Paint.Cap cap = ((JavaGuiPaint) paint).strokeCap;
            Paint.Join join = ((JavaGuiPaint) paint).strokeJoin;

            // The shadow is the outline stroked with shadowRadius as width, round caps and joins,
            // in shadowColor, drawn before the fill so the fill sits on top.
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
        // The glyphs are then filled in the paint's own color regardless of its style.
        paint.setStyle(Paint.Style.FILL);
        drawShape(textPath, paint);

        paint.setStyle(style);
        paint.setAntiAlias(antialias);
    }
}
