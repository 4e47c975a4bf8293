/*
 * Drawing surface contract: a Canvas is bound to a Bitmap through setBitmap and then takes clip,
 * shape, bitmap, text and gradient draw calls, along with save and restore, rotate and translate,
 * and text measuring. Each draw call takes the Paint that styles it, except the gradient fills,
 * which take their colors directly.
 */
package net.dorroria.ccps.graphics;

import net.dorroria.ccps.graphics.Paint.Align;

public interface Canvas {
	public boolean clipPath(Path path);
	/**
	 * The clip methods return a boolean, while the draw methods return nothing.
	 */
	public boolean clipRect(RectF bounds);
	public boolean clipRect(float left, float top, float right, float bottom);
	public void clear();
	public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint);
	public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);
	public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint);
	public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint);
	public void drawCircle(float circleX, float circleY, float radius, Paint paint);
	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint);
	public void drawPath(Path path, Paint paint);
	public void drawPoint(float sample_x, float sample_y, Paint paint);
	public void drawRect(float left, float top, float right, float bottom, Paint pt);
	public void drawRect(Rect r, Paint paint);
	public void drawText(String text, float x, float y, Paint textPaint);
	/**
	 * The box-aligned text overloads take a horizontal and a vertical Align plus an angle theta as
	 * a double, unlike rotate, which takes a float; the next overload adds a second Paint for an
	 * outline.
	 */
	public void drawText(String text, RectF box, Align xAlign, Align yAlign, Paint textPaint, double theta);
	public void drawText(String textStr, RectF rectF, Align xAlign, Align yAlign, Paint textPaint, Paint outlinePaint,
			double theta);
	public void drawTextOnPath(String text, Path path, Paint paint);
	public void drawTextOnPath(String text, Path path, Paint paint, Paint outlinePaint, float hOffset);
	/**
	 * Gradient fills take the stops as two separate arrays, fractions and colors, and are bounded
	 * by the given path or rectangle instead of taking a Paint.
	 */
	public void drawLinearGradient(Path gradientPath, float x0, float y0, float x1, float y1, float[] fractions,
			int[] colors);
	public void drawRadialGradient(Path gradientPath, float x, float y, float radius, float[] fractions, int[] colors);
	public void drawRadialGradient(RectF bounds, float[] fractions, int[] colors);
	/**
	 * getClipBounds and getTextBounds write into the Rect passed in, so callers supply the
	 * instance, typically from GraphicsFactory.createRect.
	 */
	public boolean getClipBounds(Rect rect);
	public void getTextBounds(String text, Rect bounds, Paint paint);
	public int getTextHeight(String text, int width, Paint paint);
	public int getHeight();
	public int getWidth();
	public float measureText(String text, Paint paint);
	public void restore();
	public void rotate(float angle);
	public void rotate(float angle, float px, float py);
	public void save();
	public void setBitmap(Bitmap bitmap);
	public void translate(float x, float y);
}
