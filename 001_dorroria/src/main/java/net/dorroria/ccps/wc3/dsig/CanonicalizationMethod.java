package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature CanonicalizationMethod: the algorithm URI.
 */
public class CanonicalizationMethod {
    private String algorithm;

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
