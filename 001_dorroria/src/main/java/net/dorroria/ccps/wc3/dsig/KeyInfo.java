package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature KeyInfo: the key name and X.509 data.
 */
public class KeyInfo {
    private String keyName;
    private X509Data x509Data;

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public X509Data getX509Data() {
        return x509Data;
    }

    public void setX509Data(X509Data x509Data) {
        this.x509Data = x509Data;
    }
}
