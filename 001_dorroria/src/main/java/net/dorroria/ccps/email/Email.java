package net.dorroria.ccps.email;

import java.util.List;

/**
 * A message handed to the mail client: addresses, subject, body and attachment paths.
 */
public class Email {
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String body;
    private List<String> attachments;

    public Email() {
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
