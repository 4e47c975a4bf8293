/*
 * Holds a path string with a flag, true by default and fixed at construction, that marks whether
 * the value may be a script.
 */
package net.dorroria.ccps.obj;

public class LocalPath {
	private String value;
	private boolean possibleScript;

	public LocalPath() {
		this(null, true);
	}

	public LocalPath(String value) {
		this(value, true);
	}

	public LocalPath(String value, boolean possibleScript) {
		this.value = value;
		this.possibleScript = possibleScript;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isPossibleScript() {
		return possibleScript;
	}
}
