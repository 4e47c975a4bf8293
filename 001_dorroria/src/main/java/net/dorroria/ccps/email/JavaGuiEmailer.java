/*
 * Builds a mailto URI from an Email's non-blank recipient, subject and body fields and asks the
 * desktop's default mail client to open it on a separate thread. It also checks strings against an
 * email address pattern.
 */
package net.dorroria.ccps.email;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaGuiEmailer extends Emailer {
	private static final Logger LOG = LoggerFactory.getLogger();
    private static final Pattern EMAIL_ADDRESS_REGEX = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	@Override
	protected void _sendEmail(final Email email) {
		String uri = "mailto:?";
		if (email.getTo() != null && !email.getTo().trim().equals("")) {
			// Every field after the first is joined with "&"; with only to and subject set the
			// result is "mailto:?to=x&subject=y".
			if (!uri.endsWith("?")) uri += "&";
			uri += "to=" + email.getTo();
		}
		if (email.getCc() != null && !email.getCc().trim().equals("")) {
			if (!uri.endsWith("?")) uri += "&";
			uri += "cc=" + email.getCc();
		}
		if (email.getBcc() != null && !email.getBcc().trim().equals("")) {
			if (!uri.endsWith("?")) uri += "&";
			uri += "bcc=" + email.getBcc();
		}
		if (email.getSubject() != null && !email.getSubject().trim().equals("")) {
			if (!uri.endsWith("?")) uri += "&";
			// Example: "a+b%0Ac" becomes "a%20b%0D%0Ac".
			uri += "subject=" + email.getSubject().replaceAll("\\+", "%20").replaceAll("\\%0A", "%0D%0A");
		}
		if (email.getBody() != null && !email.getBody().trim().equals("")) {
			if (!uri.endsWith("?")) uri += "&";
            uri += "body=" + email.getBody().replaceAll("\\+", "%20").replaceAll("\\%0A", "%0D%0A");
        }
		try {
			final URI _uri = new URI(uri);
			// Still ending in "?" means no field was appended, so the client is opened with a
			// blank message instead.
			if (uri.endsWith("?")) {
				// Desktop calls run on a new thread, so this method returns without waiting for
				// the mail client.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Desktop.getDesktop().mail();
						} catch (IOException e) {
							LOG.error(JavaGuiEmailer.class, e.getMessage());
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Desktop.getDesktop().mail(_uri);
						} catch (IOException e) {
							LOG.error(JavaGuiEmailer.class, e.getMessage());
						}
					}
				}).start();
			}
		} catch (URISyntaxException e) {
			// An unparsable URI is only logged and no mail client is opened.
			LOG.error(JavaGuiEmailer.class, e.getMessage());
		}
	}

    @Override
	protected boolean _isValidEmail(CharSequence target) {
        if (target.length() > 0 && EMAIL_ADDRESS_REGEX.matcher(target).matches())
            return true;
        return false;
	}
}
