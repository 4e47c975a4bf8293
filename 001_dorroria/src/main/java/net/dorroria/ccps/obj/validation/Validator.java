/*
 * Base for the validators. It holds the message used when a value has the wrong type, and declares
 * validate plus init, which subclasses use to resolve their settings against a script context
 * before validating.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;

public abstract class Validator {
	
	private Text invalidTypeMessage;

	public Text getInvalidTypeMessage() {
		return invalidTypeMessage;
	}

	@ScriptCallable
	public void setInvalidTypeMessage(Text invalidTypeMessage) {
		this.invalidTypeMessage = invalidTypeMessage;
	}
	
	@ScriptCallable
	public void setInvalidTypeMessage(String invalidTypeMessageString) {
		Text invaText = new Text();
		invaText.setValueInDefaultLocal(invalidTypeMessageString);
		this.invalidTypeMessage = invaText;
	}
	
	public abstract ValidatorResult validate(String value);
	
	public abstract void init(Object self);
	
}
