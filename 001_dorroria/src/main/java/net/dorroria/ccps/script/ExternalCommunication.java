/*
 * Static, script-callable facade for launching email, SMS, phone, chat and social actions. Each
 * public static method forwards to the matching protected abstract method on the subclass instance
 * held in IMPL, so IMPL must be assigned before any of them runs, or a NullPointerException is
 * thrown. isPhoneNumberValid is the only method that works without IMPL.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class ExternalCommunication implements CCPSLoadable {
	public enum supportedApplicationIcons {EMAIL, PHONE, SMS, SKYPE, TWITTER, GTALK};
	/**
	 * Starts null and must be assigned from outside this class; every delegating method reads it
	 * on each call.
	 */
	public static ExternalCommunication IMPL = null;
	
	@ScriptCallable
	public static boolean isEmailAvailable() {
		return IMPL._isEmailAvailable();
	}
	
	@ScriptCallable
	public static void startEmail(String emailAddress) {
		IMPL._startEmail(emailAddress);
	}
	
	@ScriptCallable
	public static void startEmailWithAttachedFile(String emailAddress, String filename) {
		IMPL._startEmailWithAttachedFile(emailAddress, filename);
	}
	

	/**
	 * This two-string form takes a subject and a body rather than an address; the overload is
	 * chosen by argument count alone.
	 */
	@ScriptCallable
	public static void startEmail(String subject, String body) {
		IMPL._startEmail(subject, body);
		
	}
	
	@ScriptCallable
	public static void startEmail(String bodytype, String file, String filename, String specialparams, String mime) {
		IMPL._startEmail(bodytype, file, filename, specialparams, mime);		
	}
	
	@ScriptCallable
	public static boolean isSMSAvailable() {
		return IMPL._isSMSAvailable();
	}
	
	@ScriptCallable
	public static void startSMS(String smsNumber) {
		IMPL._startSMS(smsNumber);
	}
	
	@ScriptCallable
	public static boolean isPhoneAvailable() {
		return IMPL._isPhoneAvailable();
	}

	@ScriptCallable
	public static void startPhone(String number) {
		IMPL._startPhone(number);
	}
	
	@ScriptCallable
	public static boolean isPhoneNumberValid(String number) {
		// A null number is invalid. Otherwise the whole string must be an optional leading 1 with
		// an optional separator, an optional three-digit area code in optional parentheses, then
		// three digits, an optional dash, dot or space, and four digits; "1 (555) 123-4567" and
		// "555.123.4567" match, while "12345" does not.
		if (number != null) {
			return number.matches("^([1]{1}[-. ]?[\\(]?[0-9]{3}[\\)]?[-. ]?|[\\(]?[0-9]{3}[\\)]?[-. ]?)?([0-9]{3})[-. ]?([0-9]{4})$");
		} else {
			return false;
		}
	}

	@ScriptCallable
	public static boolean isGTalkAvailable() {
		return IMPL._isGTalkAvailable();
	}
	
	@ScriptCallable
	public static void startGTalk(String arg) {
		IMPL._startGTalk(arg);
	}
	
	@ScriptCallable
	public static boolean isFacetimeAvailable() {
		return IMPL._isFacetimeAvailable();
	}

	@ScriptCallable
	public static boolean isTwitterAvailable() {
		return IMPL._isTwitterAvailable();
	}
	
	@ScriptCallable
	public static void startTwitter(String arg) {
		IMPL._startTwitter(arg);
	}
	
	@ScriptCallable
	public static boolean isFacebookAvailable() {
		return IMPL._isFacebookAvailable();
	}
	
	@ScriptCallable
	public static boolean isSkypeAvailable() {
		return IMPL._isSkypeAvailable();
	}

	@ScriptCallable
	public static void startSkype(String args) {
		IMPL._startSkype(args);
	}
	
	
	/**
	 * Platform hooks matching the static entry points one to one, supplied by the subclass
	 * assigned to IMPL.
	 */
	protected abstract boolean _isEmailAvailable();
	protected abstract void _startEmail(String emailAddress);
	protected abstract void _startEmailWithAttachedFile(String emailAddress, String filename);
	protected abstract void _startEmail(String subject, String body);
	protected abstract void _startEmail(String bodytype, String file, String filename, String specialparams, String mime);
	protected abstract boolean _isSMSAvailable();
	protected abstract void _startSMS(String smsNumber);
	protected abstract boolean _isPhoneAvailable();
	protected abstract void _startPhone(String number);
	protected abstract boolean _isGTalkAvailable();
	protected abstract void _startGTalk(String arg);
	protected abstract boolean _isFacetimeAvailable();
	protected abstract boolean _isTwitterAvailable();
	protected abstract void _startTwitter(String arg);
	protected abstract boolean _isFacebookAvailable();
	protected abstract boolean _isSkypeAvailable();
	protected abstract void _startSkype(String args);
}
