package net.dorroria.ccps.graphics;

import java.util.LinkedList;

/**
 * Wrapper for Android Path interface
 *
 */
public interface Path {

    /**
     * Enum specifying which side of the path is filled - outside, inside or everywhere
     */
    public static enum FillType {
        EVEN_ODD, INVERSE_EVEN_ODD, INVERSE_WINDING, WINDING;
    }

    void incReserve(int i);

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void close();

    void computeBounds(RectF bounds, boolean exact);

    float getLength();

    boolean getPos(float distance, float[] pos);

    boolean getSegment(float startD, float stopD, Path dst, boolean startWithMoveTo);

    void setFillType(FillType fillType);

    boolean isSingleClosedShape();

	LinkedList<Float[]> getPathCoordinates();
}
