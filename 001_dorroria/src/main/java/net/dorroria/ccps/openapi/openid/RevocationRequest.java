/*
 * Holds three optional string values and renders them as a JSON object for a request body, under
 * the snake_case keys token, token_type_hint and callback.
 */
package net.dorroria.ccps.openapi.openid;

import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONObject;

public class RevocationRequest {
    private String token;
    private String tokenTypeHint;
    private String callback;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenTypeHint() {
        return tokenTypeHint;
    }

    public void setTokenTypeHint(String tokenTypeHint) {
        this.tokenTypeHint = tokenTypeHint;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Passes each field with its key to JsonHelper.appendIfNotNull, and the object's toString
     * gives the compact JSON text.
     */
    public String toJSONString() {
        JSONObject request = new JSONObject();
        JsonHelper.appendIfNotNull("token", token, request);
        JsonHelper.appendIfNotNull("token_type_hint", tokenTypeHint, request);
        JsonHelper.appendIfNotNull("callback", callback, request);
        return request.toString();
    }
}
