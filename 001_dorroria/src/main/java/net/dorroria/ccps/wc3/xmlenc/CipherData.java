package net.dorroria.ccps.wc3.xmlenc;

/**
 * XML Encryption CipherData: the base64 CipherValue.
 */
public class CipherData {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
