package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature DigestMethod: the algorithm URI.
 */
public class DigestMethod {
    private String algorithm;

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
