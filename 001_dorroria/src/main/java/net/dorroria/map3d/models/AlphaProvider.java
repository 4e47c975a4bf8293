package net.dorroria.map3d.models;

/**
 * Interface for classes that provide alpha/transparency values.
 * 
 */
public interface AlphaProvider {

	/**
	 * Alpha value for this provider.
	 */
	public double getAlpha();
}
