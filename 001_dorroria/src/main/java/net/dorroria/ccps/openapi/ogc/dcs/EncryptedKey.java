/*
 * Holds one user key-pair record in two forms: the stored encoded key bytes and the RSA key
 * objects built from them. The two forms are not linked, so setting publicKey or privateKey does
 * not change rsaPublicKey or rsaPrivateKey. Whoever decodes the bytes must call the RSA setters as
 * well. Only getId and getKeyId carry ScriptCallable.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * The user's RSA key pair registered with the key management service: a row of
 * user.encryption_keys (X.509 public and PKCS#8 private key bytes) plus the decoded keys.
 */
public class EncryptedKey implements CCPSLoadable {
    /**
     * Null until it is set, as after the no-argument constructor.
     */
    private Integer id;
    private String keyId;
    private byte[] publicKey;
    private byte[] privateKey;
    /**
     * The decoded keys are null until their setters run. The four-argument constructor leaves them
     * null even though it receives the bytes.
     */
    private RSAPublicKey rsaPublicKey;
    private RSAPrivateKey rsaPrivateKey;

    public EncryptedKey() {
    }

    public EncryptedKey(Integer id, String keyId, byte[] publicKey, byte[] privateKey) {
        this.id = id;
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @ScriptCallable
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @ScriptCallable
    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setRsaPublicKey(RSAPublicKey rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public RSAPrivateKey getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    public void setRsaPrivateKey(RSAPrivateKey rsaPrivateKey) {
        this.rsaPrivateKey = rsaPrivateKey;
    }
}
