package net.dorroria.ccps.openapi.openid;

import net.dorroria.ccps.openapi.openid.authentication.AuthenticationType;

/**
 * Token request using a refresh token (RFC 6749 6). The client id goes in the body only when the
 * client does not authenticate by other means.
 */
public class RefreshTokenTokenRequest {
    private AuthenticationType authenticationType;
    private String clientId;
    private String refreshToken;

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

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String formEncodedString() {
        StringBuilder form = new StringBuilder("grant_type=refresh_token");
        AuthorizationCodeTokenRequest.append(form, "refresh_token", refreshToken);
        if (authenticationType == null) {
            AuthorizationCodeTokenRequest.append(form, "client_id", clientId);
        }
        return form.toString();
    }
}
