/*
 * Reads the registration response JSON once, in the constructor, into fields that the getters
 * return. A missing string member gives null.
 */
package net.dorroria.ccps.openapi.openid;

import org.json.JSONObject;

/**
 * Dynamic client registration response (RFC 7591): the issued client id and secret. Times are in
 * seconds since the epoch; a secret that never expires has 0.
 */
public class RegisterResponse {
    private String clientId;
    /**
     * An int holds epoch seconds only up to 2147483647, so a larger JSON number is narrowed when
     * optInt converts it.
     */
    private int clientIdIssuedAt;
    private String clientName;
    private String clientSecret;
    private int clientSecretExpiresAt;
    private String tokenEndpointAuthMethod;
    private String scope;

    public RegisterResponse(JSONObject response) {
        clientId = response.optString("client_id", null);
        // optInt gives 0 when client_id_issued_at is missing or not numeric, so an absent issue
        // time reads as the epoch itself.
        clientIdIssuedAt = response.optInt("client_id_issued_at");
        clientName = response.optString("client_name", null);
        clientSecret = response.optString("client_secret", null);
        // A missing or non-numeric member also gives 0 here, so that case cannot be told apart
        // from a secret that never expires.
        clientSecretExpiresAt = response.optInt("client_secret_expires_at");
        tokenEndpointAuthMethod = response.optString("token_endpoint_auth_method", null);
        scope = response.optString("scope", null);
    }

    public String getClientId() {
        return clientId;
    }

    public int getClientIdIssuedAt() {
        return clientIdIssuedAt;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public int getClientSecretExpiresAt() {
        return clientSecretExpiresAt;
    }

    public String getTokenEndpointAuthMethod() {
        return tokenEndpointAuthMethod;
    }

    public String getScope() {
        return scope;
    }
}
