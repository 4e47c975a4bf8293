package net.dorroria.ccps.openapi.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.openapi.openid.authentication.AuthenticationType;

import org.json.JSONObject;

/**
 * Token request exchanging an authorization code (RFC 6749 4.1.3, with the PKCE verifier). The
 * client id goes in the body only when the client does not authenticate by other means.
 */
public class AuthorizationCodeTokenRequest {
    private AuthenticationType authenticationType;
    private String clientId;
    private String redirectUrl;
    private String code;
    private String codeVerifier;

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    /**
     * application/x-www-form-urlencoded body; null values are left out.
     */
    public String formEncodedString() {
        StringBuilder form = new StringBuilder("grant_type=authorization_code");
        append(form, "code", code);
        append(form, "redirect_uri", redirectUrl);
        append(form, "code_verifier", codeVerifier);
        if (authenticationType == null) {
            append(form, "client_id", clientId);
        }
        return form.toString();
    }

    public String toJSONString() {
        JSONObject request = new JSONObject();
        request.put("grant_type", "authorization_code");
        JsonHelper.appendIfNotNull("code", code, request);
        JsonHelper.appendIfNotNull("redirect_uri", redirectUrl, request);
        JsonHelper.appendIfNotNull("code_verifier", codeVerifier, request);
        if (authenticationType == null) {
            JsonHelper.appendIfNotNull("client_id", clientId, request);
        }
        return request.toString();
    }

    static void append(StringBuilder form, String name, String value) {
        if (value != null) {
            try {
                form.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
