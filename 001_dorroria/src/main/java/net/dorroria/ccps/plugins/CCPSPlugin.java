package net.dorroria.ccps.plugins;

/**
 * If you develop a new CCPS plugin, then your plugin must implement this class
 * and have a method named "void init()". This method will be called for you
 * when CCPS loads your plugin, at which time you can hook into CCPS
 */
public interface CCPSPlugin {

	/**
	 * Runs once per plugin class, on an instance made by its no-argument constructor.
	 */
	public void init();
}
