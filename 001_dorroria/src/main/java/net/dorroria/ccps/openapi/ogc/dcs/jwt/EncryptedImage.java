package net.dorroria.ccps.openapi.ogc.dcs.jwt;

/**
 * An AES-CBC encrypted image: the initialisation vector and the cipher text that follows it.
 */
public class EncryptedImage {
    private final byte[] iv;
    private final byte[] encryptedData;

    public EncryptedImage(byte[] iv, byte[] encryptedData) {
        this.iv = iv;
        this.encryptedData = encryptedData;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
