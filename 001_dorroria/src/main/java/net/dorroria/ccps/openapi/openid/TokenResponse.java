package net.dorroria.ccps.openapi.openid;

import org.json.JSONObject;

/**
 * The tokens a token endpoint returns. The expiry is turned into an absolute time (epoch
 * milliseconds) when the response is read; without "expires_in" the token counts as expired.
 */
public class TokenResponse {
    private String accessToken;
    private long expiryTime;

    public TokenResponse(JSONObject response) {
        accessToken = response.optString("access_token", null);
        expiryTime = System.currentTimeMillis() + response.optLong("expires_in") * 1000;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
