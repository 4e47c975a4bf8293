package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Sizes a Paint's text so the text fits inside a quad by measuring with the canvas at candidate
 * sizes.
 */
public class FontSizeUtil {

	/**
	 * Sets the font size on the provided Paint so that the provided String fits
	 * in the provided Quad (a.k.a rotated bounding rectangle).
	 * 
	 * @param canvas
	 *            The canvas
	 * @param paint
	 *            The {@link Paint}
	 * @param text
	 *            The text that will be rendered with the provided paint
	 * @param quadPoints
	 *            The quadrilateral (a.k.a rotated bounding rectangle) that the
	 *            text must fit in
	 * @param lowFontSize
	 *            Lower bound for the font size
	 * @param hightFontSize
	 *            Upper bound for the font size
	 * @return true if the provided text can be rendered with the provided paint
	 *         in the provided area
	 */
	public static boolean setRequiredFontSize(Canvas canvas, Paint paint, String text,
			Point[] quadPoints, float lowFontSize, float hightFontSize) {
		// The quad becomes an axis-aligned rectangle at the origin built from its side lengths, so
		// the quad's rotation plays no part in the fit.
		RectF destinationRect = rectFromQuadPoints(quadPoints);

		Rect textBounds = GraphicsFactory.createRect();
		paint.setTextSize(lowFontSize);
		canvas.getTextBounds(text, textBounds, paint);

		// No decent font size can fit the text
		if (!fits(textBounds, destinationRect)) {
			return false;
		}

		// At max font size the text is smaller that the available area
		paint.setTextSize(hightFontSize);
		canvas.getTextBounds(text, textBounds, paint);
		if (textBounds.width() < destinationRect.width()
				|| textBounds.height() < destinationRect.height()) {
			return false;
		}

		/*
		 * Binary search for an ideal font size
		 */
		float low = lowFontSize;
		float high = hightFontSize;
		float middle = (low + high) / 2f;
		// Stays 0 if no middle size ever fits; lowFontSize is then the fallback, and the first
		// check showed it fits.
		float bestSize = 0f;
		float err = 0.5f;
		// Halves the range each pass until it is under 0.5. For 8..40 that is 7 measurements.
		// Every fitting middle raises low, so bestSize is the largest size found to fit.
		while (Math.abs(low - high) >= err) {
			paint.setTextSize(middle);
			canvas.getTextBounds(text, textBounds, paint);
			if (fits(textBounds, destinationRect)) {
				low = middle;
				bestSize = middle;
			} else {
				high = middle;
			}
			middle = (low + high) / 2f;
		}

		// Just in case there is an error resulting in no bestSize value!
		if (bestSize == 0) {
			bestSize = lowFontSize;
		}

		paint.setTextSize(bestSize);
		return true;
	}

	/**
	 * Returns a RectF that represents the {@link Rect} described by the
	 * provided quadPoints
	 * 
	 * @param quadPoints
	 *            the four corners of the quadrilateral
	 * @return a rectangle at the origin with the quad's shorter side lengths
	 */
	private static RectF rectFromQuadPoints(Point[] quadPoints) {
		// Edges 0-1 and 2-3 give the height and edges 1-2 and 3-0 give the width, so the quad's
		// points must be given in order around it.
		float seg1Dist = (float) GeometryUtils.distance(quadPoints[0].getX(), quadPoints[1].getX(),
				quadPoints[0].getY(), quadPoints[1].getY());
		float seg2Dist = (float) GeometryUtils.distance(quadPoints[1].getX(), quadPoints[2].getX(),
				quadPoints[1].getY(), quadPoints[2].getY());
		float seg3Dist = (float) GeometryUtils.distance(quadPoints[2].getX(), quadPoints[3].getX(),
				quadPoints[2].getY(), quadPoints[3].getY());
		float seg4Dist = (float) GeometryUtils.distance(quadPoints[3].getX(), quadPoints[0].getX(),
				quadPoints[3].getY(), quadPoints[0].getY());

		// The shorter of each pair of opposite sides is used, so a skewed quad still bounds the
		// text.
		float width = Math.min(seg2Dist, seg4Dist);
		float height = Math.min(seg1Dist, seg3Dist);

		return GraphicsFactory.createRectF(0, 0, width, height);
	}

	/**
	 * Uses right() rather than width(), so any left offset of the measured bounds counts against
	 * the available width.
	 */
	private static boolean fits(Rect textBounds, RectF destRect) {
		return textBounds.right() <= destRect.width()
				&& textBounds.height() <= destRect.height();
	}

}
