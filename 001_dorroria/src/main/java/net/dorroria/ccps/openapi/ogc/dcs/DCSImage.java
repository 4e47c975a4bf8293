/*
 * Pairs decrypted image bytes with the metadata that was used to decrypt them, as returned by
 * DCSDecrypter.decryptImage.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;

public class DCSImage {
    private JWTMetadata metadata;
    private byte[] decryptedImage;

    /**
     * Both references are stored as given, so the caller's array is shared rather than copied.
     */
    public DCSImage(JWTMetadata metadata, byte[] decryptedImage) {
        this.metadata = metadata;
        this.decryptedImage = decryptedImage;
    }

    public JWTMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(JWTMetadata metadata) {
        this.metadata = metadata;
    }

    public byte[] getDecryptedImage() {
        return decryptedImage;
    }

    public void setDecryptedImage(byte[] decryptedImage) {
        this.decryptedImage = decryptedImage;
    }
}
