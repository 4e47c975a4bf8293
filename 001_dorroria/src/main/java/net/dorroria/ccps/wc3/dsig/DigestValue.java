package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature DigestValue: the base64 digest.
 */
public class DigestValue {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
