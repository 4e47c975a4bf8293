package net.dorroria.ccps.openapi.ogc.dcs;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A data encryption key as the DCS describes it (JWS payload or metadata key info): its id and
 * algorithm, and either the raw AES key "k" (base64url) or the "kurl" from which the key is
 * fetched; a fetched key is kept as jwkKey.
 */
public class Key implements CCPSLoadable {
    private String kid;
    private String alg;
    private String k;
    private String kurl;
    private com.nimbusds.jose.jwk.JWK jwkKey;

    public Key(String json) {
        this(new JSONObject(json));
    }

    public Key(JSONObject json) {
        kid = json.optString("kid", null);
        alg = json.optString("alg", null);
        k = json.optString("k", null);
        kurl = json.optString("kurl", null);
    }

    public String getK() {
        return k;
    }

    public String getKurl() {
        return kurl;
    }

    public com.nimbusds.jose.jwk.JWK getJwkKey() {
        return jwkKey;
    }

    public void setJwkKey(com.nimbusds.jose.jwk.JWK jwkKey) {
        this.jwkKey = jwkKey;
    }

    /**
     * The raw key as a symmetric ("oct") JSON Web Key.
     */
    public String getJWK() {
        JSONObject jwk = new JSONObject();
        jwk.put("kty", "oct");
        jwk.put("k", k);
        jwk.put("kid", kid);
        jwk.put("alg", alg);
        return jwk.toString();
    }
}
