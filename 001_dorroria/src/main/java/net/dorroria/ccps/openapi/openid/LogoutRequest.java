/*
 * A plain holder for the three logout parameters, each null until its setter is called; it does no
 * encoding or validation.
 */
package net.dorroria.ccps.openapi.openid;

/**
 * The parameters of an RP-initiated logout request.
 */
public class LogoutRequest {
    private String idTokenHint;
    private String postLogoutRedirectUri;
    /**
     * The provider returns state on the post-logout redirect, which lets the caller match that
     * redirect to its request.
     */
    private String state;

    public String getIdTokenHint() {
        return idTokenHint;
    }

    public void setIdTokenHint(String idTokenHint) {
        this.idTokenHint = idTokenHint;
    }

    public String getPostLogoutRedirectUri() {
        return postLogoutRedirectUri;
    }

    public void setPostLogoutRedirectUri(String postLogoutRedirectUri) {
        this.postLogoutRedirectUri = postLogoutRedirectUri;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
