package net.dorroria.ccps.script.lua;

/**
 * The result of a return statement, which ends the enclosing blocks and the script.
 */
public class ReturnValue {
	private final Object value;

	public ReturnValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
