/*
 * Mutable holder that groups the canonicalization and signature methods with a single reference.
 * All fields start null, and each setter replaces its value without checks.
 */
package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature SignedInfo: canonicalization and signature methods and the signed reference.
 */
public class SignedInfo {
    private CanonicalizationMethod canonicalizationMethod;
    private SignatureMethod signatureMethod;
    /**
     * Holds one Reference, not a list, so setting another one replaces the first.
     */
    private Reference reference;

    public void setCanonicalizationmethod(CanonicalizationMethod canonicalizationMethod) {
        this.canonicalizationMethod = canonicalizationMethod;
    }

    public void setSignatureMethod(SignatureMethod signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }
}
