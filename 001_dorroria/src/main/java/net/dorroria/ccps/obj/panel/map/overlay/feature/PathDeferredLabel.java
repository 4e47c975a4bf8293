/*
 * Defers drawing a text label along a path until a later pass that checks it against labels
 * already placed. The path's bounding box is computed on first request and cached, collision
 * checking compares that box against earlier boxes, and render flips the path when needed so text
 * reads left to right before drawing it with an optional background bitmap.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.RectF;

public class PathDeferredLabel extends DeferredLabelFeature {

	private final Path path;
	private final Paint paint;
	private final Paint backgroundPaint;
	private final String text;

	// Maximum angle passed on when drawing the text along the path
	private float textMaxAngle = 45.0f;
	/**
	 * Filled lazily by getBoundingRect; render reads this field directly, so getBoundingRect must
	 * have run before a background symbol is drawn.
	 */
	private RectF boundingRect;

	/**
	 * Both flags default to false: text is reversed when it would run right to left, and any
	 * overlap with a previous label rejects this one.
	 */
	private boolean allowUpsideDownText = false;
	private boolean allowLabelIntersection = false;

	public PathDeferredLabel(Path path, Paint paint, Paint backgroundPaint,
			String text, float textMaxAngle) {
		this.path = path;
		this.paint = paint;
		this.backgroundPaint = backgroundPaint;
		this.text = text;
		this.textMaxAngle = textMaxAngle;
		this.boundingRect = null;
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public RectF getBoundingRect() {
		if (boundingRect == null) {
			boundingRect = GraphicsFactory.createRectF();
			path.computeBounds(boundingRect, false);
		}
		return boundingRect;
	}

	@Override
	public boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {
		// With intersection allowed, the label never reports a collision and is always drawn.
		if (allowLabelIntersection) {
			return false;
		}

		RectF me = getBoundingRect();
		for (RectF them : previouslyDrawn) {
			/* No partial overlap is allowed. */
			if (me.intersect(them)) {
				return true;
			}
		}

		return false;
	}

	public void setAllowUpsideDownText(boolean allowUpsideDownText) {
		this.allowUpsideDownText = allowUpsideDownText;
	}

	public void setAllowLabelIntersection(boolean allowLabelIntersection) {
		this.allowLabelIntersection = allowLabelIntersection;
	}

	@Override
	public void render(Canvas canvas) {

		Path usePath = path;

		// See if the text would be drawn upside down and reverse if needed
		if (!allowUpsideDownText) {
			float posb[] = new float[2];
			float pose[] = new float[2];
			path.getPos(0, posb);
			path.getPos(path.getLength(), pose);
			// The path runs right to left when its start x exceeds its end x; in that case a
			// reversed polyline is built from end to start.
			if (posb[0] > pose[0]) {
				// Build the reversed path with intermediate points
				// taken from the original path so that the reversed
				// path keeps roughly the same shape
				int numIntermediate = text.length() / 5;
				usePath = GraphicsFactory.createPath();
				usePath.incReserve(2 + numIntermediate);
				usePath.moveTo(pose[0], pose[1]);
				float pos2[] = new float[2];
				// Samples go from the end backwards; for a 12-character label numIntermediate is
				// 2, so points at 2/3 and then 1/3 of the path length lie between the end and
				// start points. Labels under 5 characters get a straight line.
				for (int i = numIntermediate; i >= 1; --i) {
					float proportion = (float) i
							/ (float) (numIntermediate + 1);
					path.getPos(proportion * path.getLength(), pos2);
					usePath.lineTo(pos2[0], pos2[1]);
				}
				usePath.lineTo(posb[0], posb[1]);
			}
		}

		if (backgroundSymbol != null) {
    		float x = ((boundingRect.left() + boundingRect.right()) / 2.0f)
    				- backgroundSymbol.getWidth();
    		float y = ((boundingRect.top() + boundingRect.bottom()) / 2.0f)
    				- backgroundSymbol.getHeight();
    		canvas.drawBitmap(backgroundSymbol, x, y, backgroundPaint);
    	}
    	canvas.drawTextOnPath(text, usePath, paint, backgroundPaint, textMaxAngle);
	}

	/**
	 * The label text doubles as its id, so two labels with the same text share an id.
	 */
	@Override
	public String getId() {
		return text;
	}

	@Override
	public Integer getPriority() {
		return 1;
	}

}
