/*
 * Decodes PNG bytes with PNGJ into a packed row-major `int` array of `width * height` samples, or
 * wraps an existing AWT raster. All three `getPixel` overloads read only from the wrapped `data`
 * raster.
 */
package net.dorroria.ccps.graphics;

import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;

import java.io.ByteArrayInputStream;

import net.dorroria.ccps.graphics.raster.Raster;

public class JavaGuiRaster implements Raster {

	java.awt.image.Raster data;

	private int[] pixels;
	private int width;

	public JavaGuiRaster(byte data[]) {
		PngReader reader = new PngReader(new ByteArrayInputStream(data));
		width  = reader.imgInfo.cols;
		int height = reader.imgInfo.rows;
		pixels = new int[width * height];
		
		// Rows are read in order from 0 to `height - 1`, one `readRow` call each, and each row is
		// copied into its own band of the array.
		for(int j = 0; j < height; j++) {
			ImageLineInt line = (ImageLineInt)reader.readRow(j);
			int[] scanLine = line.getScanline();
			for(int i = 0; i < width; i++) {
				// Row-major index: with `width` 4, the sample at column 1, row 2 lands at 1 + 2 *
				// 4 = 9.
				pixels[i + j * width] = scanLine[i];
			}
		}
		reader.close();
	}

	public JavaGuiRaster(java.awt.image.Raster data) {
		this.data = data;
	}

	@Override
	public int[] getPixel(int x, int y, int[] iArray) {
		return data.getPixel(x, y, iArray);
	}

	@Override
	public float[] getPixel(int x, int y, float[] fArray) {
		return data.getPixel(x, y, fArray);
	}

	@Override
	public double[] getPixel(int x, int y, double[] dArray) {
		return data.getPixel(x, y, dArray);
	}

}
