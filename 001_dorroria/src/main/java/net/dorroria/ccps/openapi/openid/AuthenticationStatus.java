/*
 * A mutable holder for one sign-in's pieces: the registered client, the API, the authorize
 * request, the callback response and the token. Each field starts null and is filled as
 * AuthenticationManager runs register, authorize and token retrieval; nothing here enforces that
 * order.
 */
package net.dorroria.ccps.openapi.openid;

import net.dorroria.ccps.openid.OpenIDClient;

public class AuthenticationStatus {
    private OpenIDClient client;
    private AuthorizeResponse authorizeResponse;
    /**
     * Replaced on each token fetch; AuthenticationManager treats any non-null value as authorized.
     */
    private TokenResponse token;
    private AuthorizeRequest authorizeRequest;
    private OpenIDAPI api;

    public AuthenticationStatus() {

    }

    public OpenIDClient getClient() {
        return client;
    }

    public void setClient(OpenIDClient client) {
        this.client = client;
    }

    public AuthorizeResponse getAuthorizeResponse() {
        return authorizeResponse;
    }

    public void setAuthorizeResponse(AuthorizeResponse authorizeResponse) {
        this.authorizeResponse = authorizeResponse;
    }

    public TokenResponse getToken() {
        return token;
    }

    public void setToken(TokenResponse token) {
        this.token = token;
    }

    public OpenIDAPI getApi() {
        return api;
    }

    public void setApi(OpenIDAPI api) {
        this.api = api;
    }

    public AuthorizeRequest getAuthorizeRequest() {
        return authorizeRequest;
    }

    public void setAuthorizeRequest(AuthorizeRequest authorizeRequest) {
        this.authorizeRequest = authorizeRequest;
    }
}
