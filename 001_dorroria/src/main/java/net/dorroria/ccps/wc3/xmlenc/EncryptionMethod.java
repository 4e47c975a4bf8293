package net.dorroria.ccps.wc3.xmlenc;

/**
 * XML Encryption EncryptionMethod: the algorithm URI.
 */
public class EncryptionMethod {
    private String algorithm;

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
