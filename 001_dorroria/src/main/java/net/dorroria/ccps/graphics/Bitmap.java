/*
 * Pixel image contract: size queries, pixel reads and writes, erasing and clearing, encoding to
 * JPEG or PNG through compress, a highlighted copy and a libGDX Texture view.
 */
package net.dorroria.ccps.graphics;

import com.badlogic.gdx.graphics.Texture;

import java.io.OutputStream;

public interface Bitmap {
    public void eraseColor(int color);
	public int getWidth();
	public int getHeight();
	public boolean compress(Format format, int quality, OutputStream picture);
    public static enum Format {
    	JPEG,
    	PNG
    }
	public void makeMutable();
    public void recycle();
	public void setPixels(int[] values);
	public float getPixel(int x, int y);
	public Bitmap getHighlightedBitmap();
	public Texture getTexture();
	public void clear();
}
