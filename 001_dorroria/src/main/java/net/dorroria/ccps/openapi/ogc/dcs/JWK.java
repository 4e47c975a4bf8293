package net.dorroria.ccps.openapi.ogc.dcs;

import java.text.ParseException;

/**
 * A JSON Web Key returned by the key management service, parsed with Nimbus.
 */
public class JWK {
    private final com.nimbusds.jose.jwk.JWK key;

    /**
     * @throws IllegalArgumentException when the text is not a JSON Web Key
     */
    public JWK(String json) {
        try {
            key = com.nimbusds.jose.jwk.JWK.parse(json);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a JSON Web Key: " + e.getMessage(), e);
        }
    }

    public String getKeyId() {
        return key.getKeyID();
    }

    public com.nimbusds.jose.jwk.JWK getKey() {
        return key;
    }
}
