package net.dorroria.ccps.openapi.ogc.dcs;

/**
 * A data encryption key as stored in a GeoPackage (the encoded JWS) together with its decoded
 * form once it has been fetched, so tiles sharing the key decode it once.
 */
public class CacheableKey {
    private final String encodedKey;
    private Key decodedKey;

    public CacheableKey(String encodedKey) {
        this.encodedKey = encodedKey;
    }

    public String getEncodedKey() {
        return encodedKey;
    }

    public Key getDecodedKey() {
        return decodedKey;
    }

    public void setDecodedKey(Key decodedKey) {
        this.decodedKey = decodedKey;
    }
}
