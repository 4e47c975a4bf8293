/*
 * Validates text against an optional regular expression and fails with the inherited type message
 * on a mismatch; with no regex set, every value is valid.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.ScriptCallable;

public class StringValidator extends Validator {
	
	private String regex;
	
	@Override
	public ValidatorResult validate(String value) {
		ValidatorResult validatorResult = new ValidatorResult();
		
		if(getRegex() != null) {
			// String.matches needs the whole value to match, so regex [0-9]+ rejects "12a".
			if(!value.matches(getRegex())) {
				validatorResult.setValid(false);
				validatorResult.setMessage(getInvalidTypeMessage().getValue());
			}
		}
		

		return validatorResult;
	}

	public String getRegex() {
		return regex;
	}

	@ScriptCallable
	public void setRegex(String regex) {
		this.regex = regex;
	}

	@Override
	public void init(Object self) {
	}

}
