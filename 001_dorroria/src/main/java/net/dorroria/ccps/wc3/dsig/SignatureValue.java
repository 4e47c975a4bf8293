package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature SignatureValue: the base64 signature.
 */
public class SignatureValue {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
