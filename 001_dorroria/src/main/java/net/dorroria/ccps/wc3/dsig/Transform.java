package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature Transform: the algorithm URI.
 */
public class Transform {
    private final String algorithm;

    public Transform(String algorithm) {
        this.algorithm = algorithm;
    }
}
