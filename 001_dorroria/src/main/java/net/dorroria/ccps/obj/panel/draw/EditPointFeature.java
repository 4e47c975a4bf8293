/*
 * Represents one editable vertex handle as a map Feature, whose geometry is a square in screen
 * pixels around the handle's display point. Artificial handles get a square half as wide.
 * getTouchBounds widens that square by a finger height for hit testing. The handle carries its
 * style, an index and the EditPoint it moves, and clone copies that point so undo snapshots do not
 * share it.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

@SuppressWarnings("unused")
public class EditPointFeature implements Feature {

    /**
     * Half the side of a handle's square: 12 device-independent pixels, converted to pixels once
     * when the class loads.
     */
    public static final int EDIT_BUFFER_PIXELS = GraphicsFactory.convertDipsToPixels(12);

    private int bufferPixels;
    private EditPoint point;
    private Style editStyle;
    private boolean artificial;
    private int index;

    /**
     * This is used by the {@link #clone()} method.
     */
    private EditPointFeature() {
    }

    public EditPointFeature(EditPoint point, Style editStyle, boolean artificial, int index) {
        this.point = point;
        this.editStyle = editStyle;
        this.artificial = artificial;
        this.index = index;
        setBufferPixels();
    }

    @Override
    public String getData(String dataName) {
        return null;
    }

    @Override
    public Style getStyle() {
        return editStyle;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @ScriptCallable
    @Override
    public BufferedGeometry getBufferedGeometry() {
        // The display point is converted to screen pixels first so that it is in the same units as
        // the buffer. Example: a buffer of 12 around (100, 50) gives an envelope from (88, 38) to
        // (112, 62).
        Point screenPoint = (Point) Converter.convert(point.getDisplayPoint(), SRS.SCREEN_PIXELS);
        return new BufferedGeometry(
                new Envelope(SRS.SCREEN_PIXELS, screenPoint.getX() - getBufferPixels(), screenPoint.getY() - getBufferPixels(), screenPoint.getX() + getBufferPixels(), screenPoint.getY() + getBufferPixels())
        );
    }

    /**
     * Grows the handle's square by the finger height on all four sides, by changing the fields of
     * the envelope taken from the buffered geometry.
     */
    public Envelope getTouchBounds(MotionEvent e) {
        Envelope env = getBufferedGeometry().getGeometry().getEnvelope();
        int buffer = GraphicsFactory.getFingerHeight(e);
        env.minX -= buffer;
        env.maxX += buffer;
        env.minY -= buffer;
        env.maxY += buffer;
        return env;
    }

    public void setPoint(EditPoint point) {
        this.point = point;
    }

    public EditPoint getPoint() {
        return this.point;
    }

    public void setArtificial(boolean artificial) {
        this.artificial = artificial;
        setBufferPixels();
    }

    public boolean isArtificial() {
        return this.artificial;
    }

    private void setBufferPixels() {
        // Artificial handles get half the buffer, and integer division rounds an odd pixel count
        // down.
        this.bufferPixels = this.artificial ? EDIT_BUFFER_PIXELS / 2 : EDIT_BUFFER_PIXELS;
    }

    public int getBufferPixels() {
        return this.bufferPixels;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public EditPointFeature clone() {
        EditPointFeature newFeature = new EditPointFeature();
        newFeature.bufferPixels = bufferPixels;
        newFeature.point = this.point == null ? null : (EditPoint) this.point.clone();
        newFeature.editStyle = this.editStyle;
        newFeature.artificial = artificial;
        newFeature.index = index;
        return newFeature;
    }
}
