/*
 * Extends EncryptedData with three mutable fields for an encryption method, key info and cipher
 * data. Each has a plain getter and setter with no checks.
 */
package net.dorroria.ccps.wc3.xmlenc;

import net.dorroria.ccps.wc3.dsig.KeyInfo;

/**
 * EncryptedData with symmetric key
 */
public class EncryptedDataWithSymmetricKey extends EncryptedData {

    /**
     * EncryptionMethod
     */
    private EncryptionMethod method;

    /**
     * KeyInfo
     */
    private KeyInfo keyInfo;

    /**
     * CipherData
     */
    private CipherData cipherData;

    public EncryptionMethod getMethod() {
        return method;
    }

    public void setMethod(EncryptionMethod method) {
        this.method = method;
    }

    /**
     * KeyInfo comes from the dsig package, so Signature and this class share the same key
     * description type.
     */
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public CipherData getCipherData() {
        return cipherData;
    }

    public void setCipherData(CipherData cipherData) {
        this.cipherData = cipherData;
    }
}
