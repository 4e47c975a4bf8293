package net.dorroria.ccps.script.lua;

import java.util.HashMap;

/**
 * Statement that represents self (the object being called).
 *
 */
class Self extends Statement {
	public Self() {
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		// Yields whatever object the script is executed against.
		return self;
	}

	@Override
	public String toString() {
		return "self";
	}

}
