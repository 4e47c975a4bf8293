package net.dorroria.ccps.email;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Static facade over one implementation. IMPL must be assigned before sendEmail or isValidEmail is
 * called, or they throw NullPointerException.
 */
public abstract class Emailer implements CCPSLoadable {

	public static Emailer IMPL;

	public static void sendEmail(Email email) {
		IMPL._sendEmail(email);
	}

	/**
	 * Verifies whether a given string is a valid email address.
	 *
	 * @param target subject string
	 * @return true if it's an e-mail address in the format of "address@domain.tld" and false if otherwise
	 */
	@ScriptCallable
	public static final boolean isValidEmail(CharSequence target) {
		return IMPL._isValidEmail(target);
	}

	protected abstract void _sendEmail(Email email);

	protected abstract boolean _isValidEmail(CharSequence target);

}
