/*
 * Holds a raw string and, on each read, passes it together with the given object through
 * ScriptRunner's possible-script evaluation.
 */
package net.dorroria.ccps.obj;

import net.dorroria.ccps.script.ScriptRunner;

public class Resource {
	private String value;

	public Resource() {
	}

	public Resource(String value) {
		this.value = value;
	}

	public String getValue(Object self) {
		return ScriptRunner.getPossibleScriptStringValue(self, value);
	}

	public void setValue(String value) {
		this.value = value;
	}

}
