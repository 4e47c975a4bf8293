/*
 * Immutable name and value pair handed to scripts; both getters are script-callable, and toString
 * joins them as "name: value", so a null value prints as "null".
 */
package net.dorroria.ccps.http;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A header name and value.
 */
public class HttpHeader implements CCPSLoadable {

	private final String name;
	private final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@ScriptCallable
	public String getName() {
		return name;
	}

	@ScriptCallable
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
