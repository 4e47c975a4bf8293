/*
 * A broadcast message read from JSON. buildFromJSON fills this instance in place and returns it,
 * so it can be called right after the no-arg constructor. Timestamps are parsed as UTC strings in
 * a fixed pattern. Equality rests on messageId alone, which is what lets list removal in the
 * broadcast manager drop messages already read.
 */
package net.dorroria.productx.messages;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements ConvertibleFromJSON<Message> {
	/**
	 * The pattern needs a literal 'T' and a trailing 'Z'. The static block below makes parsed
	 * times count as UTC, not the device zone. One formatter is shared by all instances.
	 */
	private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private String subject = null;
	private String message = null;
	private Date dateEntered = null;
	private Date expiryDate = null;
	private String sender = null;
	private int senderContactId = 0;
	private int messageId = 0;

	@ScriptCallable
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@ScriptCallable
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@ScriptCallable
	public Date getDateEntered() {
		return dateEntered;
	}

	@ScriptCallable
	public String getDateEnteredString() {
		// This uses Date's default text and the JVM's default zone, not the ISO pattern. It needs
		// dateEntered set first, either by buildFromJSON or by setDateEntered.
		return dateEntered.toString();
	}

	public void setDateEntered(Date dateEntered) {
		this.dateEntered = dateEntered;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	@ScriptCallable
	public String getSender() {
		return sender;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public Date getExpiryDate() {
		return expiryDate;
	}
	
	public void setSenderContactId(int senderContactId) {
		this.senderContactId = senderContactId;
	}
	
	public int getSenderContactId() {
		return senderContactId;
	}
	
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
	
	public int getMessageId() {
		return messageId;
	}

	@Override
	public Message buildFromJSON(JSONObject obj) throws JSONException {
		this.subject = obj.getString("subject");
		this.message = obj.getString("message");
		// optString gives an empty string for a missing key, so an absent or empty dateEntered
		// becomes the current time.
		String tstamp = obj.optString("dateEntered");
		try {
			this.dateEntered = (tstamp == null || "".equals(tstamp)) ? new Date() : ISO_DATE_FORMAT.parse(tstamp);
		} catch (ParseException e) {
			// ParseException is wrapped, so callers only ever handle JSONException.
			throw new JSONException(e);
		}
		tstamp = obj.optString("expiryDate");
		try {
			// The same rule applies here: a missing expiryDate becomes the moment of parsing, not
			// an empty value.
			this.expiryDate = (tstamp == null || "".equals(tstamp)) ? new Date() : ISO_DATE_FORMAT.parse(tstamp);
		} catch (ParseException e) {
			throw new JSONException(e);
		}
		// sender, messageId and senderContactId are required. If any is missing, JSONException is
		// thrown after the fields above are already set, so the instance is left partly filled.
		this.sender = obj.getString("sender");
		this.messageId = obj.getInt("messageId");
		this.senderContactId = obj.getInt("senderContactId");
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof net.dorroria.productx.messages.Message) {
			// Only messageId is compared. Subject, body and dates are ignored, so two copies of
			// the same message are equal.
			return ((net.dorroria.productx.messages.Message)obj).getMessageId() == this.getMessageId();
		}
		return false;
	}
}
