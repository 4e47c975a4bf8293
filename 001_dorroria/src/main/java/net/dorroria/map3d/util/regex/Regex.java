/*
 * Engine-neutral regex API; compile delegates to the static FACTORY, which stays null until an
 * implementation installs one.
 */
package net.dorroria.map3d.util.regex;

public abstract class Regex {

	protected interface Factory {
		Regex compile(String regex);
	}
	
	public static Factory FACTORY;
	
	public static Regex compile(String regex) {
		return FACTORY.compile(regex);
	}
	
	public abstract boolean matches(String input);
	
	public abstract Matcher matcher(String input);
}
