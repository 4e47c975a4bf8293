/*
 * Holds the outcome of one validation for scripts to read. It starts valid with a null message,
 * and the validators shown only ever switch it to invalid and attach a message.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class ValidatorResult implements CCPSLoadable {

	private boolean valid = true;
	private String message;
	
	@ScriptCallable
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	@ScriptCallable
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
