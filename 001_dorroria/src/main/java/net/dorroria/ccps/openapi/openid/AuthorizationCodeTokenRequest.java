/*
 * Collects the parameters of an authorization-code token request through setters, and
 * formEncodedString then serialises them. The static append helper is package-private so the
 * refresh-token request in this package can build its body the same way.
 */
package net.dorroria.ccps.openapi.openid;

import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.openapi.openid.authentication.AuthenticationType;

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
        // grant_type starts the body with no leading &, so every later pair can begin with &.
        StringBuilder form = new StringBuilder("grant_type=authorization_code");
        append(form, "code", code);
        append(form, "redirect_uri", redirectUrl);
        append(form, "code_verifier", codeVerifier);
        // Parameters come out in a fixed order: grant_type, code, redirect_uri, code_verifier,
        // then client_id. For example, with code and verifier set, no redirect URL and a type set,
        // the body is just grant_type, code and code_verifier.
        if (authenticationType == null) {
            append(form, "client_id", clientId);
        }
        return form.toString();
    }

    /**
     * Only the value is passed to urlEncode, and the fixed names are appended as-is. A null value
     * drops both the name and the value, but an empty string is still sent as name=.
     */
    static void append(StringBuilder form, String name, String value) {
        if (value != null) {
            form.append('&').append(name).append('=').append(HTTPRequestHelper.urlEncode(value));
        }
    }
}
