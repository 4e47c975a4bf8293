/*
 * Holds the parts of an XML signature as a mutable bean: signed info, signature value, key info,
 * one object and an id. Each getter returns whatever its setter last stored, with no checks, so
 * any part may be null until it is set.
 */
package net.dorroria.ccps.wc3.dsig;

/**
 * Signature container
 */
public class Signature {

    /**
     * SignedInfo
     */
    private SignedInfo signedInfo;

    /**
     * SignatureValue
     */
    private SignatureValue value;

    /**
     * KeyInfo
     */
    private KeyInfo keyInfo;

    /**
     * Object
     */
    private SignatureObject object;

    /**
     * Plain string id with no format check; it stays null until setId is called.
     */
    private String id;

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public void setSignedInfo(SignedInfo signedInfo) {
        this.signedInfo = signedInfo;
    }

    public SignatureValue getValue() {
        return value;
    }

    public void setValue(SignatureValue value) {
        this.value = value;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Only a single object is held, so a second setObject call replaces the first.
     */
    public SignatureObject getObject() {
        return object;
    }

    public void setObject(SignatureObject object) {
        this.object = object;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
