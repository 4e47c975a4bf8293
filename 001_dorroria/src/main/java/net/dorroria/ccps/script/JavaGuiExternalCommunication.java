/*
 * Provides desktop external communication. Email is reported available when the AWT Desktop
 * supports the MAIL action, and each email start method fills an Email with what it was given and
 * passes it to Emailer.sendEmail. SMS, phone, chat and social channels report unavailable, and
 * their start methods do nothing.
 */
package net.dorroria.ccps.script;

import java.awt.Desktop;
import java.util.Arrays;

import net.dorroria.ccps.email.Email;
import net.dorroria.ccps.email.Emailer;

public class JavaGuiExternalCommunication extends ExternalCommunication {

	@Override
	protected boolean _isEmailAvailable() {
		return Desktop.getDesktop().isSupported(Desktop.Action.MAIL);
	}

	@Override
	protected void _startEmail(String emailAddress) {
		Email email = new Email();
		email.setTo(emailAddress);
		Emailer.sendEmail(email);
	}

	@Override
	protected void _startEmailWithAttachedFile(String file, String mimeType) {
		Email email = new Email();
		// Attaches the single given path; the mime type is not used.
		email.setAttachments(Arrays.asList(new String []{ file }));
		Emailer.sendEmail(email);
	}

	@Override
	protected void _startEmail(String subject, String message) {
		// No recipient is set here, only the subject and body.
		Email email = new Email();
		email.setSubject(subject);
		email.setBody(message);
		Emailer.sendEmail(email);
	}

	@Override
	protected void _startEmail(String emailAddress, String subject,
			String message, String file, String mimeType) {
		Email email = new Email();
		email.setTo(emailAddress);
		email.setSubject(subject);
		email.setBody(message);
		// The file path becomes a one-element attachment list, as in _startEmailWithAttachedFile.
		email.setAttachments(Arrays.asList(new String []{ file }));
		Emailer.sendEmail(email);
	}

	@Override
	protected boolean _isSMSAvailable() {
		return false;
	}

	@Override
	protected void _startSMS(String smsNumber) {
		
	}

	@Override
	protected boolean _isPhoneAvailable() {
		return false;
	}

	@Override
	protected void _startPhone(String phoneNumber) {
		
	}

	@Override
	protected boolean _isGTalkAvailable() {
		return false;
	}

	@Override
	protected void _startGTalk(String gTalkAddress) {
		
	}

	@Override
	protected boolean _isFacetimeAvailable() {
		return false;
	}

	@Override
	protected boolean _isTwitterAvailable() {
		return false;
	}

	@Override
	protected void _startTwitter(String userToMessage) {
		
	}

	@Override
	protected boolean _isFacebookAvailable() {
		return false;
	}

	@Override
	protected boolean _isSkypeAvailable() {
		return false;
	}

	@Override
	protected void _startSkype(String username) {
		
	}

}
