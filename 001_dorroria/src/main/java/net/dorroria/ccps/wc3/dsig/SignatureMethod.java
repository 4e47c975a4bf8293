/*
 * Pairs a signature algorithm string with an HMACOutputLength value in a bean that does no
 * validation.
 */
package net.dorroria.ccps.wc3.dsig;

/**
 * SignatureMethod
 */
public class SignatureMethod {

    private String algorithm;
    /**
     * HMACOutputLength declares no members, so this field carries no length number itself.
     */
    private HMACOutputLength outputLength;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public HMACOutputLength getOutputLength() {
        return outputLength;
    }

    public void setOutputLength(HMACOutputLength outputLength) {
        this.outputLength = outputLength;
    }
}
