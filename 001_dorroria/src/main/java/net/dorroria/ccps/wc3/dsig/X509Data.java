package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature X509Data: the base64 certificate and its subject name.
 */
public class X509Data {
    private String certificate;
    private String subjectName;

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }
}
