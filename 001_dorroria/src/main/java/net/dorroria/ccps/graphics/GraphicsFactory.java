/*
 * Static front for platform graphics: the public static methods forward to abstract methods on the
 * single instance held in IMPL. A platform subclass must therefore be assigned to IMPL before any
 * decoding, object creation or unit conversion; until then each call throws NullPointerException.
 * The dip, pixel and scaled-pixel helpers are computed here from the DisplayMetrics the
 * implementation returns, so they all share one density source.
 */
package net.dorroria.ccps.graphics;

import java.io.File;
import java.io.InputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class GraphicsFactory implements CCPSLoadable {
	/**
	 * Assigned by the platform; every static method below reads it without a null check.
	 */
	public static GraphicsFactory IMPL = null;
	
	public static String getMimeType(String path) {
		return IMPL._getMimeType(path);
	}
	
	protected abstract String _getMimeType(String path);
	public static Bitmap decodeSVG(String document, double factor) {
		return IMPL._decodeSVG(document, factor);
	}
	
	protected abstract Bitmap _decodeSVG(String document, double factor);
	public static Bitmap decodeSVG(String svg, int desiredWidth, int desiredHeight) {
		return IMPL._decodeSVG(svg, desiredWidth, desiredHeight);
	}
	
	protected abstract Bitmap _decodeSVG(String svg, int desiredWidth, int desiredHeight);
	public static Bitmap decodeBytes(byte[] bytes) {
		return IMPL._decodeBytes(bytes);
	}

	protected abstract Bitmap _decodeBytes(byte[] bytes);

	public static Bitmap decodeStream(InputStream stream) {
		return IMPL._decodeStream(stream);
	}
	
	protected abstract Bitmap _decodeStream(InputStream stream);
	
	public static Bitmap decodeFile(String pathName) {
		return IMPL._decodeFile(pathName);
	}
	
	protected abstract Bitmap _decodeFile(String pathName);
	
	public static Bitmap decodeFile(String pathName, float preferredSize) {
		return IMPL._decodeFile(pathName);
	}

	protected abstract Bitmap _decodeFile(String pathName, float preferredSize);

	protected abstract Raster _decodeRaster(byte[] bytes);
	public static Raster decodeRaster(byte[] bytes)  {
		return IMPL._decodeRaster(bytes);
	}
	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		return IMPL._createScaledBitmap(bitmap, width, height, filter);
	}
	
	protected abstract Bitmap _createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter);
	
	public static Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height, Matrix matrix, boolean filter) {
		return IMPL._createBitmap(bitmap, x, y, width, height, matrix, filter);
	}

	protected abstract Bitmap _createBitmap(Bitmap bitmap, int x, int y, int width, int height, Matrix matrix, boolean filter);
	
	public static Bitmap createBitmap(int width, int height) {
		return IMPL._createBitmap(width, height);
	}

	protected abstract Bitmap _createBitmap(int width, int height);
	
	public static Bitmap createBitmap(int capturedWidth, int capturedHeight, int bitmapConfig) {
		return IMPL._createBitmap(capturedWidth, capturedHeight, bitmapConfig);
	}

	protected abstract Bitmap _createBitmap(int capturedWidth, int capturedHeight, int bitmapConfig);
	
	public static Bitmap loadBitmapFromResource(String key, boolean optimize) {
		return IMPL._loadBitmapFromResource(key, optimize);
	}

	protected abstract Bitmap _loadBitmapFromResource(String key, boolean optimize);
	public static Canvas createCanvas() {
		return IMPL._createCanvas();
	}
	
	protected abstract Canvas _createCanvas();
	public static Paint createPaint() {
		return IMPL._createPaint();
	}

	protected abstract Paint _createPaint();
	public static Rect createRect() {
		return IMPL._createRect();
	}
	protected abstract Rect _createRect();

	public static Rect createRect(int x0, int y0, int x1, int y1) {
		return IMPL._createRect(x0, y0, x1, y1);
	}
	
	protected abstract Rect _createRect(int x0, int y0, int x1, int y1);
	public static RectF createRectF() {
		return IMPL._createRectF();
	}

	protected abstract RectF _createRectF();
	public static RectF createRectF(float x0, float y0, float x1, float y1) {
		return IMPL._createRectF(x0, y0, x1, y1);
	}

	protected abstract RectF _createRectF(float x0, float y0, float x1, float y1);

	
	/**
	 * Narrows each double to float before delegating, so values are rounded to float precision,
	 * e.g. 0.1 becomes the nearest float.
	 */
	public static RectF createRectF(double x0, double y0, double x1, double y1) {
		return IMPL._createRectF((float)x0, (float)y0, (float)x1, (float)y1);
	}

	public static Point createPoint() {
		return IMPL._createPoint();
	}

	protected abstract Point _createPoint();

	public static Point createPoint(int botLeftX, int botLeftY) {
		return IMPL._createPoint(botLeftX, botLeftY);
	}

	protected abstract Point _createPoint(int botLeftX, int botLeftY);
	public static Path createPath() {
		return IMPL._createPath();
	}
	
	protected abstract Path _createPath();
	
	public static Matrix createMatrix() {
		return IMPL._createMatrix();
	}

	protected abstract Matrix _createMatrix();

	public static Bitmap rotateExif(Bitmap bitmap, int orientation) {
		return IMPL._rotateExif(bitmap, orientation);
	}

	public abstract Bitmap _rotateExif(Bitmap bitmap, int orientation);

	public static DisplayMetrics getDisplayMetrics() {
		return IMPL._getDisplayMetrics();
	}

	protected abstract DisplayMetrics _getDisplayMetrics();

	public static int getFingerHeight(MotionEvent event) {
		return IMPL._getFingerHeight(event);
	}

	protected abstract int _getFingerHeight(MotionEvent event);

	/**
	 * Rounds to the nearest whole pixel: at density 1.5, 10 dips give 15, and 3 dips give 4.5,
	 * which Math.round turns into 5.
	 */
	@ScriptCallable
	public static int convertDipsToPixels(int dips) {
		float scale = getDisplayMetrics().density;
		return Math.round((dips * scale));
	}
	
	/**
	 * Same scaling without rounding, so 3 dips at density 1.5 return 4.5.
	 */
	@ScriptCallable
	public static double convertDipsToPixels(double dips) {
		float scale = getDisplayMetrics().density;
		return dips * scale;
	}
	
	/**
	 * Inverse of the int conversion: 15 pixels at density 1.5 give 10 dips; at density 0 a
	 * positive pixel count divides to Infinity, which Math.round turns into Integer.MAX_VALUE.
	 */
	public static int convertPixelsToDips(int pixels) {
		float scale = getDisplayMetrics().density;
		return Math.round(pixels / scale);
	}

	/**
	 * Divides by scaledDensity rather than density; the Float parameter is boxed, so passing null
	 * throws NullPointerException on unboxing.
	 */
	public static float pixelsToScaledPixels(Float pixels) {
		float scaledDensity = getDisplayMetrics().scaledDensity;
		return (pixels / scaledDensity);
	}

	/**
	 * Scales relative to 96 dpi: at densityDpi 144, 10 pixels become 15.0; the multiplication runs
	 * in double because pixels is a double.
	 */
	public static double pixelsToDesktopPixels(double pixels) {
		return pixels * getDisplayMetrics().densityDpi / 96.0;
	}

	protected abstract boolean _saveBitmap(Bitmap original, String contentType, File newFile, File originalFile, boolean keepExif);

	public static boolean saveBitmap(Bitmap original, String contentType, File newFile, File originalFile, boolean keepExif) {
		return IMPL._saveBitmap(original, contentType, newFile, originalFile, keepExif);
	}
}
