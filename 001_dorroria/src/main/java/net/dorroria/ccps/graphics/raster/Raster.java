package net.dorroria.ccps.graphics.raster;

/**
 * Three overloads read the pixel at (i, j) as int, float or double samples.
 */
public interface Raster {
	public int[] getPixel(int i, int j, int[] pixel);

	public float[] getPixel(int i, int j, float[] pixel);

	public double[] getPixel(int i, int j, double[] pixel);
}
