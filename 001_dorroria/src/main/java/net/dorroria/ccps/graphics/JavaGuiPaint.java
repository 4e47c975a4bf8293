package net.dorroria.ccps.graphics;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Java-specific Paint implementation. Paint has attributes that affect the
 * drawing operations, such as color and line width.
 */
public class JavaGuiPaint implements Paint {

	/**
	 * Anti-alias setting. False = disabled.
	 */
	boolean antiAlias;

	/**
	 * Alpha value (0..255) at which to draw. 255 = fully opaque.
	 */
	int alpha;

	/**
	 * Color at which to draw.
	 */
	int color;

	/**
	 * Enable bitmap filtering.
	 */
	boolean filterBitmap;

	/**
	 * Enable dither when converting from 32 bits/pixel.
	 */
	boolean dither;

	/**
	 * Drawing style (stroke, fill, etc).
	 */
	Style style;

	/**
	 * Drawing stroke width.
	 */
	float strokeWidth;

	/**
	 * Draw the stroke cap in this style.
	 */
	Cap strokeCap;

	/**
	 * Draw the stroke joins in this style.
	 */
	Join strokeJoin;

	/**
	 * The pattern to use when drawing stroke; null = solid.
	 */
	float[] dashPattern;

	/**
	 * Offset into dash pattern to begin drawing.
	 */
	float dashPhase;

	/**
	 * Alternate texture to use for drawing.
	 */
	BufferedImage textureImg;

	/**
	 * Compatible with Swing.
	 */
	Font font;

	/**
	 * Font family name.
	 */
	String fontFamily;

	/**
	 * Font size.
	 */
	float fontSize;

	/**
	 * Use bold font.
	 */
	boolean bold;

	/**
	 * Use italic font.
	 */
	boolean italic;

	/**
	 * Use underlined font.
	 */
	boolean underline;

	/**
	 * Alignment for drawing text.
	 */
	Align textAlign;

	/**
	 * Shadow effect radius.
	 */
	float shadowRadius;

	/**
	 * Shadow effect horizontal offset.
	 */
	float shadowOffsetX;

	/**
	 * Shadow effect vertical offset.
	 */
	float shadowOffsetY;

	/**
	 * Shadow effect color.
	 */
	int shadowColor;

	Graphics2D graphics;

	/**
	 * Fields start from the same defaults that reset() restores.
	 */
	JavaGuiPaint() {
		doReset();
	}

	@Override
	public int getAlpha() {
		return alpha;
	}

	@Override
	public float getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public float getTextSize() {
		return fontSize;
	}

	/**
	 * Defaults are opaque black, alpha 255, FILL_AND_STROKE, stroke width 0, no dash or texture,
	 * and the family and size of the JavaFX default font.
	 */
	protected void doReset() {
		antiAlias = false;
		alpha = 255;
		color = 0xff000000;
		style = Style.FILL_AND_STROKE;
		filterBitmap = false;
		dither = false;
		strokeWidth = 0;
		strokeCap = Cap.SQUARE;
		strokeJoin = Join.MITER;
		dashPattern = null;
		dashPhase = 0;
		textureImg = null;
		javafx.scene.text.Font jfxFont = javafx.scene.text.Font.getDefault();
		// Null makes getFont() rebuild from the family and size set below.
		font = null;
		fontFamily = jfxFont.getFamily();
		fontSize = (float) jfxFont.getSize();
		bold = false;
		italic = false;
		underline = false;
		textAlign = Align.LEFT;
		shadowRadius = 0;
		shadowOffsetX = 0;
		shadowOffsetY = 0;
		// Opaque white, with radius and offsets 0.
		shadowColor = 0xffffffff;
	}

	@Override
	public void reset() {
		doReset();
	}

	@Override
	public void setAlpha(int a) {
		alpha = a;
	}

	@Override
	public void setAntiAlias(boolean aa) {
		antiAlias = aa;
	}

	@Override
	public void setBitmapShader(Bitmap bitmap, Integer backgroundColor) {
		textureImg = getBufferedImage(bitmap);
		// If the bitmap has no image, textureImg stays null and backgroundColor is ignored.
		if (backgroundColor != null && textureImg != null) {
			int w = textureImg.getWidth();
			int h = textureImg.getHeight();
			// TYPE_INT_RGB has no alpha, so the texture is flattened onto the background and its
			// transparent pixels show that color. The new image starts black, so a background
			// alpha below 255 blends toward black.
			BufferedImage tmpImg = new BufferedImage(w, h,
					BufferedImage.TYPE_INT_RGB);
			Graphics g = tmpImg.getGraphics();
			g.setColor(new java.awt.Color(Color.red(backgroundColor), Color
					.green(backgroundColor), Color.blue(backgroundColor), Color
					.alpha(backgroundColor)));
			g.fillRect(0, 0, w, h);
			g = tmpImg.getGraphics();
			g.drawImage(textureImg, 0, 0, null);
			textureImg = tmpImg;
		}
	}

	/**
	 * The bitmap must be a JavaGuiBitmap; any other Bitmap throws ClassCastException.
	 */
	protected BufferedImage getBufferedImage(Bitmap bitmap) {
		return ((JavaGuiBitmap) bitmap).getBufferedImage();
	}

	@Override
	public void setColor(int c) {
		color = c;
	}

	@Override
	public void setDashPattern(float[] intervals, float phase) {
		dashPattern = intervals;
		dashPhase = phase;
	}

	@Override
	public void setDither(boolean dither) {
		this.dither = dither;
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		filterBitmap = filter;
	}

	@Override
	public void setFontFamily(String fontName) {
		fontFamily = fontName;
		// Clearing the cached font makes getFont() rebuild it with the new family.
		font = null;
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int shadowColor) {
		shadowRadius = radius;
		shadowOffsetX = dx;
		shadowOffsetY = dy;
		this.shadowColor = shadowColor;
	}

	@Override
	public void setStrokeCap(Cap cap) {
		strokeCap = cap;
	}

	@Override
	public void setStrokeJoin(Join join) {
		strokeJoin = join;
	}

	@Override
	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	@Override
	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	public void setTextAlign(Align align) {
		textAlign = align;
	}

	@Override
	public void setTextSize(float size) {
		fontSize = size;
		// Clearing the cached font makes getFont() rebuild it with the new size.
		font = null;
	}

	@Override
	public void setTextAttributes(boolean bold, boolean italic,
			boolean underline) {
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
	}

	/**
	 * Builds the AWT font on first use and caches it until the family or size changes. A null
	 * family, or a size of 0 or less, falls back to the JavaFX default font. Underline plays no
	 * part here.
	 */
	public Font getFont() {
		if (font == null) {
			javafx.scene.text.Font jfxFont = javafx.scene.text.Font
					.getDefault();
			String family = (fontFamily != null ? fontFamily : jfxFont
					.getFamily());
			// Size is rounded to whole points, e.g. 12.5 gives 13 and 12.4 gives 12.
			int size = Math.round((fontSize > 0 ? fontSize : (float) jfxFont
					.getSize()));
			// "Bold", "Italic" and "BoldItalic" are Font.decode style words, e.g. "Arial
			// BoldItalic 13", or "Arial 13" when there is no style.
			String modifiers = (bold ? "Bold" : "") + (italic ? "Italic" : "");
			font = Font.decode(family + " " + modifiers
					+ (modifiers.isEmpty() ? "" : " ") + size);
		}
		return font;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public void setGraphics(Graphics2D graphics) {
		this.graphics = graphics;
	}

}
